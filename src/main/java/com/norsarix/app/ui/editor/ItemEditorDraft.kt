/*
 * Holds one Item edit as an immutable draft, where each edit returns a new draft built by create,
 * and create re-runs the init checks. Every edit goes through revise. After beginSave marks a
 * revision as attempted, the next edit first gets a fresh actionId and clears the flag, so the
 * started save keeps its own identity. The Item id, the Owner list and the kind label never change
 * after open. changes checks Date rows and then reduces the draft to the values to store;
 * serialize and restore round-trip it through ItemEditorCodec.
 */
package com.norsarix.app.ui.editor

import com.norsarix.app.ai.RetainedDetailValue
import com.norsarix.app.ai.RetainedItemDetail
import com.norsarix.storage.Store

/** Immutable editor intent with a durable action identity restored across process death. */
class ItemEditorDraft internal constructor(
    /** Stored identity for commands; replaced when a revision follows a started save. */
    val actionId: String,
    val itemId: String,
    val name: String,
    val description: String,
    val ownerId: String,
    val owners: List<ItemEditorOwner>,
    val kindLabel: String,
    val rows: List<ItemEditorRow>,
    /** Only an explicit save start freezes revisions out of work owned by a prior action. */
    internal val attempted: Boolean,
) {
    /**
     * Every copy passes these checks, so an edit that repeats a row key, or picks an Owner outside
     * the list, throws IllegalArgumentException and produces no draft.
     */
    init {
        require(actionId.isEntityId()) { "Invalid editor action identity" }
        require(itemId.isEntityId()) { "Invalid editor Item identity" }
        require(owners.map(ItemEditorOwner::id).toSet().size == owners.size) { "Repeated editor Owner" }
        require(owners.any { it.id == ownerId }) { "Choose an available Owner" }
        require(rows.map(ItemEditorRow::key).toSet().size == rows.size) { "Repeated editor Detail row" }
    }

    /** Encodes this draft for SavedStateHandle. */
    fun serialize() = ItemEditorCodec.retain(this)

    /** Freeze this exact revision immediately before starting one stored save action. */
    fun beginSave() = create(attempted = true)

    fun rename(value: String) = revise { it.create(name = value) }

    fun describe(value: String) = revise { it.create(description = value) }

    /**
     * This checks the offered Owners before the copy is built, giving the same message that init
     * would give.
     */
    fun selectOwner(value: String) = revise {
        require(owners.any { candidate -> candidate.id == value }) { "Choose an available Owner" }
        it.create(ownerId = value)
    }

    fun updateRow(key: ItemEditorRowKey, update: (ItemEditorRow) -> ItemEditorRow) = revise {
        // single throws if no row has this key, or if more than one does.
        val current = it.rows.single { row -> row.key == key }
        val proposed = update(current)
        require(proposed.key == key) { "A Detail edit cannot change its identity" }
        if (!current.isExtra) {
            // A standard row keeps its stored identity; it may gain one only together with a value.
            require(
                proposed.detailId == current.detailId ||
                    current.detailId == null && proposed.detailId != null && proposed.value != null,
            ) { "A standard Detail edit cannot replace its stored identity" }
            // For a standard row, only its value may change; for example, a different label or
            // choice list is rejected.
            require(
                proposed.label == current.label &&
                    proposed.control == current.control &&
                    proposed.recommended == current.recommended &&
                    proposed.quantity == current.quantity &&
                    proposed.choices == current.choices &&
                    proposed.initialUnit == current.initialUnit,
            ) { "A standard Detail edit can change only its value" }
        } else {
            // An extra may change its label and value, but it keeps its control, stays not
            // recommended and keeps an Absent initial unit.
            require(
                proposed.control == current.control &&
                    !proposed.recommended &&
                    proposed.initialUnit is DetailInitialUnit.Absent,
            ) { "An extra Detail edit cannot change its control or origin" }
        }
        it.create(rows = it.rows.map { row -> if (row.key == key) proposed else row })
    }

    fun removeExtra(key: ItemEditorRowKey.Extra) = revise {
        require(it.rows.any { row -> row.key == key && row.isExtra }) { "Extra Detail is unavailable" }
        it.create(rows = it.rows.filterNot { row -> row.key == key })
    }

    fun moveExtra(key: ItemEditorRowKey.Extra, offset: Int) = revise {
        require(offset == -1 || offset == 1) { "Move one position at a time" }
        val index = it.rows.indexOfFirst { row -> row.key == key }
        require(index >= 0) { "Extra Detail is unavailable" }
        val target = index + offset
        // Extras only swap with a neighbouring extra; standard Details keep their order.
        if (target !in it.rows.indices || !it.rows[target].isExtra) return@revise it
        val reordered = it.rows.toMutableList().apply { val moving = this[target]; this[target] = this[index]; this[index] = moving }
        it.create(rows = reordered)
    }

    fun addExtra(label: String, control: DetailControl) = revise {
        it.create(rows = it.rows + ItemEditorRow.extra(label = label, control = control))
    }

    /** Checks Date precision and returns the values to store. */
    fun changes(): ItemEditorChanges {
        rows.forEach { row ->
            val value = row.value
            if (value is RetainedDetailValue.Date) {
                // A Date row without a precision fails here with IllegalStateException, and so
                // does a date whose text length differs from its precision's length.
                val precision = checkNotNull(row.datePrecision)
                check(value.date.length == precision.length) {
                    "Enter ${row.label} at the selected Date precision."
                }
            }
        }
        return ItemEditorChanges(
            name = name,
            description = description,
            ownerId = ownerId,
            details = rows.mapNotNull(ItemEditorRow::savedDetail),
        )
    }

    /**
     * This is true when an extra row still has no value.
     */
    fun hasIncompleteExtra() = rows.any { row -> row.isExtra && row.value == null }

    /** Once a save has started, any further revision gets a new action identity. */
    private fun revise(change: (ItemEditorDraft) -> ItemEditorDraft): ItemEditorDraft {
        // For example, after beginSave, rename makes a draft with a new Store.id() and attempted
        // set to false. A second rename then keeps that id, because the flag is already clear.
        val base = if (attempted) create(actionId = Store.id(), attempted = false) else this
        return change(base)
    }

    private fun create(
        actionId: String = this.actionId,
        name: String = this.name,
        description: String = this.description,
        ownerId: String = this.ownerId,
        rows: List<ItemEditorRow> = this.rows,
        attempted: Boolean = this.attempted,
    ) = ItemEditorDraft(actionId, itemId, name, description, ownerId, owners, kindLabel, rows, attempted)

    companion object {
        fun restore(text: String) = ItemEditorCodec.restore(text)

        // Each opened editor session starts with a fresh action identity and no save attempted.
        fun open(snapshot: ItemEditorSnapshot) = ItemEditorDraft(
            actionId = Store.id(),
            itemId = snapshot.itemId,
            name = snapshot.name,
            description = snapshot.description,
            ownerId = snapshot.ownerId,
            owners = snapshot.owners,
            kindLabel = snapshot.kindLabel,
            rows = snapshot.rows,
            attempted = false,
        )
    }
}
