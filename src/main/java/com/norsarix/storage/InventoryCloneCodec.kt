/*
 * Copies an inventory envelope to a new destination id, giving fresh ids to items, deleted items,
 * details, photos, associations and detail-local choices. copy reads the source and reassigns its
 * setup. It then builds maps from old to new ids for kinds, definitions and setup choices by
 * pairing the old and new setup by position, and copyItem uses those maps to rewrite each item's
 * references. The caller supplies the owner id mapping. The result is encoded through
 * InventorySnapshotCodec with an empty inventory-level retained envelope.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.ChoiceId
import com.norsarix.reconciliation.ChoiceOption
import com.norsarix.reconciliation.DefinitionControl
import com.norsarix.reconciliation.InventoryReader
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.InventorySnapshotCodec
import com.norsarix.reconciliation.ProjectedDetailValue
import com.norsarix.reconciliation.RelationshipAssociation
import com.norsarix.reconciliation.RelationshipDesignation
import com.norsarix.reconciliation.SetupAssignment
import com.norsarix.reconciliation.SetupAssignmentId
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.SnapshotFiling
import com.norsarix.reconciliation.SnapshotItem
import com.norsarix.reconciliation.SnapshotOwner

object InventoryCloneCodec {
    fun copy(
        sourceEnvelope: JsonObject,
        destination: String,
        owners: Map<String, String>
    ): JsonObject {
        val source = InventoryReader.read(sourceEnvelope)
        // Requiring an exact key match means each later owners.getValue lookup succeeds, and a
        // missing or extra owner fails here with this message.
        require(source.owners.keys == owners.keys) {
            "Clone Owner identities do not match the source Inventory"
        }

        val setup = Setups.assign(
            SetupAssignment(source.setup, SetupAssignmentId(destination))
        )
        // Kinds are paired by index in kindOrder, so this relies on the assigned setup keeping the
        // same order. Because zip stops at the shorter list, an unpaired kind only fails later, on
        // its kinds.getValue lookup in copyItem.
        val kinds = source.setup.metadata.kindOrder.zip(setup.metadata.kindOrder)
            .associate { (old, new) -> old.value to new.value }
        // Maps old definition and choice ids to the ids of the freshly assigned setup.
        val definitions = mutableMapOf<String, String>()
        // Keyed by (old definition id, old choice id) because choices are matched within their
        // definition. For example, definition D with choices a and b paired with options x and y
        // gives (D,a) to x and (D,b) to y.
        val setupChoices = mutableMapOf<Pair<String, String>, String>()
        // Details and options are also paired by index. When either control is not a Choice,
        // orEmpty yields an empty list and no choice entries are added.
        source.setup.metadata.kindOrder.zip(setup.metadata.kindOrder).forEach { (oldKind, newKind) ->
            source.setup.kinds.getValue(oldKind).details
                .zip(setup.kinds.getValue(newKind).details)
                .forEach { (old, new) ->
                    definitions[old.id.value] = new.id.value
                    (old.control as? DefinitionControl.Choice)?.options.orEmpty()
                        .zip((new.control as? DefinitionControl.Choice)?.options.orEmpty())
                        .forEach { (oldChoice, newChoice) ->
                            setupChoices[old.id.value to oldChoice.id.value] = newChoice.id.value
                        }
                }
        }

        // All new item ids exist before any item is copied, so filing, partOf and association ends
        // can be rewritten regardless of iteration order.
        val items = source.items.keys.associateWith { Store.id() }
        // Deleted items are renamed as well, so NeedsLocation filings still point to the renamed
        // deleted item.
        val deletedItems = source.deletedItemIds.associateWith { Store.id() }
        val copiedItems = source.items.map { (oldId, item) ->
            items.getValue(oldId) to copyItem(
                source = item,
                items = items,
                deleted = deletedItems,
                owners = owners,
                kinds = kinds,
                definitions = definitions,
                setupChoices = setupChoices
            )
        }.toMap()
        // isDefault is recomputed from source.defaultOwnerId, so exactly the mapped default owner
        // is marked.
        val copiedOwners = source.owners.map { (oldId, owner) ->
            owners.getValue(oldId) to SnapshotOwner(
                id = owners.getValue(oldId),
                name = owner.name,
                personId = owner.personId,
                isDefault = oldId == source.defaultOwnerId
            )
        }.toMap()
        // Each association gets a new key. Its ends and optional designated item go through items,
        // so any id not among the source items throws.
        val relationships = source.associations.values.associate { relationship ->
            Store.id() to RelationshipAssociation(
                ends = relationship.ends.map { items.getValue(it) },
                designation = RelationshipDesignation(
                    relationship.designation.role,
                    relationship.designation.itemId?.let(items::getValue)
                )
            )
        }
        return InventorySnapshotCodec.inventory(
            InventorySnapshot(
                id = destination,
                name = source.name,
                setup = setup,
                owners = copiedOwners,
                defaultOwnerId = owners.getValue(source.defaultOwnerId),
                items = copiedItems,
                deletedItemIds = deletedItems.values.sorted(),
                associations = relationships,
                retainedEnvelope = JsonObject()
            )
        )
    }

    /**
     * Returns a copy of one item with every id rewritten. Any referenced id missing from the given
     * maps throws NoSuchElementException.
     */
    private fun copyItem(
        source: SnapshotItem,
        items: Map<String, String>,
        deleted: Map<String, String>,
        owners: Map<String, String>,
        kinds: Map<String, String>,
        definitions: Map<String, String>,
        setupChoices: Map<Pair<String, String>, String>
    ): SnapshotItem {
        val details = source.details.map { detail ->
            val localChoices = detail.choices?.associate { it.id.value to Store.id() }
            val value = when (val value = detail.value) {
                is ProjectedDetailValue.Choice -> {
                    // Choices from a setup definition follow the setup; detail-local choices get new ids.
                    val replacement = detail.definitionId?.let { setupChoices.getValue(it to value.choiceId) }
                        ?: requireNotNull(localChoices).getValue(value.choiceId)
                    ProjectedDetailValue.Choice(replacement)
                }
                else -> detail.value
            }
            detail.copy(
                id = Store.id(),
                definitionId = detail.definitionId?.let(definitions::getValue),
                choices = detail.choices?.map {
                    ChoiceOption(
                        ChoiceId(requireNotNull(localChoices).getValue(it.id.value)),
                        it.label,
                        it.retired
                    )
                },
                value = value,
                retainedEnvelope = detail.retainedEnvelope
            )
        }
        return source.copy(
            id = items.getValue(source.id),
            ownerId = owners.getValue(source.ownerId),
            kindId = kinds.getValue(source.kindId),
            filing = when (val filing = source.filing) {
                // InventoryRoot carries no id. The other filings are remapped through the live or
                // deleted item maps.
                SnapshotFiling.InventoryRoot -> SnapshotFiling.InventoryRoot
                is SnapshotFiling.InItem -> SnapshotFiling.InItem(
                    items.getValue(filing.itemId)
                )
                is SnapshotFiling.NeedsLocation ->
                    SnapshotFiling.NeedsLocation(deleted.getValue(filing.deletedItemId))
            },
            partOf = source.partOf?.let(items::getValue),
            details = details,
            photos = source.photos.map { it.copy(id = Store.id()) },
            retainedEnvelope = source.retainedEnvelope
        )
    }
}
