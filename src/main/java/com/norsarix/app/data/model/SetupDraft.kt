/*
 * Keeps an editable form of a Setup, made of a kinds map plus metadata. Each edit method returns a
 * new draft built with copy and leaves the receiver unchanged. Edits that add or remove kinds or
 * definitions also adjust the metadata entries keyed by those ids, such as kind order, icons and
 * initial units. serialize and restore turn a draft into a wire string and back.
 */
package com.norsarix.app.data.model

import com.norsarix.reconciliation.Containment
import com.norsarix.reconciliation.DefinitionControl
import com.norsarix.reconciliation.DefinitionId
import com.norsarix.reconciliation.DetailDefinition
import com.norsarix.reconciliation.Kind
import com.norsarix.reconciliation.KindId
import com.norsarix.reconciliation.Quantity
import com.norsarix.reconciliation.Setup
import com.norsarix.reconciliation.SetupMetadata
import com.norsarix.reconciliation.Wire
import com.norsarix.reconciliation.toWire

data class SetupDraft(
    val kinds: Map<KindId, Kind>,
    val metadata: SetupMetadata,
) {
    fun toSetup(): Setup = Setup(kinds, metadata)

    fun serialize(): String = toSetup().toWire().toString()

    /**
     * getValue throws NoSuchElementException if the id is absent, so this cannot add a kind.
     */
    fun changeKind(id: KindId, change: (Kind) -> Kind): SetupDraft =
        copy(kinds = kinds + (id to change(kinds.getValue(id))))

    /**
     * Throws NoSuchElementException if no kind has a detail with this id. change runs once, and
     * its result replaces that id in every kind that holds it.
     */
    fun changeDefinition(id: DefinitionId, change: (DetailDefinition) -> DetailDefinition): SetupDraft {
        val current = kinds.values.flatMap { it.details }.first { it.id == id }
        val changed = change(current)
        return copy(
            kinds = kinds.mapValues { (_, kind) ->
                kind.copy(details = kind.details.map { if (it.id == id) changed else it })
            },
        )
    }

    /**
     * A duplicate id fails require. The new kind goes last in kindOrder, with a null icon.
     */
    fun addKind(id: KindId, label: String): SetupDraft {
        require(id !in kinds)
        return copy(
            kinds = kinds + (id to Kind(label, true, Containment.Selected(emptyList()), emptyList())),
            metadata = metadata.copy(
                kindOrder = metadata.kindOrder + id,
                icons = metadata.icons + (id to null),
            ),
        )
    }

    fun removeKind(id: KindId): SetupDraft {
        // Returns the same draft when removing the catch-all kind or the last remaining kind.
        if (metadata.catchAll == id || kinds.size <= 1) return this
        // The removed id is dropped from Selected containment lists, while AnyKind is left as it
        // is.
        val nextKinds = (kinds - id).mapValues { (_, kind) ->
            val contains = when (val value = kind.contains) {
                Containment.AnyKind -> value
                is Containment.Selected -> value.copy(kinds = value.kinds - id)
            }
            kind.copy(contains = contains)
        }
        // initialUnits is keyed by definition id. Entries whose definitions lived only in the
        // removed kind are dropped.
        val liveDefinitions = nextKinds.values.flatMap { it.details }.map { it.id }.toSet()
        val nextMetadata = metadata.copy(
            kindOrder = metadata.kindOrder - id,
            icons = metadata.icons - id,
            initialUnits = metadata.initialUnits.filterKeys { it in liveDefinitions },
        )
        return copy(kinds = nextKinds, metadata = nextMetadata)
    }

    /**
     * Any stored initial unit for this definition is cleared, because the control is replaced with
     * a new Number control.
     */
    fun changeQuantity(id: DefinitionId, quantity: Quantity?): SetupDraft =
        changeDefinition(id) { it.copy(control = DefinitionControl.Number(quantity)) }
            .copy(metadata = metadata.copy(initialUnits = metadata.initialUnits - id))

    companion object {
        fun from(setup: Setup) = SetupDraft(setup.kinds, setup.metadata)
        // Reverses serialize by first decoding the wire string and then rebuilding the draft.
        fun restore(value: String): SetupDraft = SetupDraftCodec.decode(Wire.decode(value))
    }
}

/**
 * A copy of list with the element at index moved delta places; the caller keeps the target in range.
 */
fun <T> moved(list: List<T>, index: Int, delta: Int): List<T> =
    list.toMutableList().apply { add(index + delta, removeAt(index)) }
