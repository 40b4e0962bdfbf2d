/*
 * Holds one inventory's catalog, items and associations as mutable state, and replays intents
 * against that state. Each apply call passes one intent to a handler. The handler checks its
 * preconditions through requireWire or by throwing Invalid, then changes the maps or swaps in a
 * new catalog copy. After that, erase drops the deleted items and their links, and validate
 * rechecks the whole inventory. The same deleted set reaches the handlers and erase, so creation
 * checks treat those ids as taken.
 */
package com.norsarix.reconciliation

class Inventory(
    var catalog: Catalog,
    val items: MutableMap<ItemId, Item>,
    val associations: MutableMap<AssociationId, Association>,
) {
    /**
     * The new maps are separate, so puts and removes on the copy leave this inventory's maps
     * alone. The catalog and the Item and Association objects are shared.
     */
    fun copy() = Inventory(catalog, items.toMutableMap(), associations.toMutableMap())

    fun validate() {
        validateCatalogRecords(catalog)
        requireWire(catalog.owners.containsKey(catalog.defaultOwner), "default_owner_missing")
        // Photo ids must be unique across all items, not just within one item. A second add of the
        // same id returns false and fails the check.
        val photoIds = mutableSetOf<PhotoId>()
        items.entries.sortedBy { it.key.value }.forEach { (_, item) ->
            item.photos.forEach { photo ->
                requireWire(photoIds.add(photo.id), "photo_identity_reused")
            }
        }
        validateItemRecords(items, catalog)
        // This one set goes to every association's validate in key order, so state can carry from
        // one association to the next.
        val associationPairs = mutableSetOf<List<ItemId>>()
        associations.entries.sortedBy { it.key.value }.forEach { (_, association) ->
            association.validate(items.keys, associationPairs)
        }
    }

    fun erase(deleted: Set<ItemId>) {
        // The deleted ids are recorded in the catalog in value order, then their items are
        // removed.
        catalog = catalog.copy(deleted = deleted.sortedBy { it.value })
        deleted.forEach { items.remove(it) }
        // Items filed in or part of a deleted item lose that link.
        items.replaceAll { _, item ->
            val location = item.fileIn.get().let {
                // Only a filing that points into a deleted item changes. It becomes NeedsLocation
                // holding that item's id, and any other fileIn is kept unchanged.
                if (it is Filing.InItem && it.itemId in deleted) FieldRead.Value(Filing.NeedsLocation(it.itemId)) else item.fileIn
            }
            // A partOf that names a deleted item is cleared to null.
            item.copy(fileIn = location, partOf = item.partOf?.takeIf { it !in deleted })
        }
        associations.entries.removeAll { it.value.touches(deleted) }
    }

    /**
     * Looks up an owner and throws Invalid when the id is absent. Some callers use it only as an
     * existence check.
     */
    private fun owner(id: OwnerId): Owner = catalog.owners[id] ?: throw Invalid("owner_missing")

    private fun putOwner(id: OwnerId, owner: Owner) {
        // The catalog is immutable, so each owner change builds a new catalog with the owner map
        // replaced.
        catalog = catalog.copy(owners = catalog.owners + (id to owner))
    }

    private fun create(item: Item, deleted: Set<ItemId>) {
        val id = item.recordedId.get()
        // An id is rejected if it is live or is being deleted in the same apply.
        requireWire(id !in items && id !in deleted, "item_id_used")
        // A null previous marks this as a new item for the choice check.
        checkChoiceSelection(catalog.setup, null, item)
        items[id] = item
    }

    private fun createAssociated(intent: Intent.CreateAssociated, deleted: Set<ItemId>) {
        val association = intent.association
        val selfId = intent.item.recordedId.get()
        // The new item must be one of the two endpoints and must not be part of another item.
        requireWire((selfId == association.first || selfId == association.second) && intent.item.partOf == null, "association_new_item")
        requireWire(association.first != association.second, "association_endpoints")
        // A role, when present, must name one of the two endpoints.
        association.role.get()?.let { requireWire(it.itemId == association.first || it.itemId == association.second, "association_role") }
        requireWire(intent.associationId !in associations, "association_id_used")
        // Unlike CreateAssociation, an endpoint here may be an id in deleted.
        requireWire(listOf(association.first, association.second).all { it in items || it in deleted }, "association_endpoints")
        associations[intent.associationId] = association
    }

    /**
     * The stored association must still equal the expected one, or the action fails as
     * association_changed.
     */
    private fun reviewedAssociation(id: AssociationId, expected: Association): Association {
        val found = associations[id] ?: throw Invalid("association_missing")
        requireWire(found == expected, "association_changed")
        return found
    }

    fun apply(intent: Intent, deleted: Set<ItemId>) {
        when (intent) {
            is Intent.Catalog -> intent.change.applyCatalogChange()
            is Intent.CreateItem -> create(intent.item, deleted)
            is Intent.CreateAssociated -> {
                // The item is created first, so it is already in items when createAssociated
                // checks the endpoints.
                create(intent.item, deleted)
                createAssociated(intent, deleted)
            }
            is Intent.EditItem -> {
                val previous = items[intent.itemId] ?: throw Invalid("item_missing")
                val edited = intent.changes.applyTo(previous)
                checkChoiceSelection(catalog.setup, previous, edited)
                items[intent.itemId] = edited
            }
            is Intent.MoveItems -> {
                val graph = this.moveGraph()
                val selection = MoveSelection.read(graph, intent.itemIds)
                // The selection is read from the graph, checked against the kinds and the
                // destination, and the deleted set is passed along.
                selection.destination(graph, catalog.setup.kinds, intent.destination, deleted)
                // A null destination files the selected items at Root.
                val location = intent.destination?.let { Filing.InItem(it) } ?: Filing.Root
                val filing = FieldRead.Value(location)
                selection.ids.forEach { id -> items[id] = items.getValue(id).copy(fileIn = filing) }
            }
            is Intent.SetPart -> {
                val previous = items[intent.itemId] ?: throw Invalid("item_missing")
                // The stored partOf must match expected, so a stale request fails as part_changed.
                // A null assemblyId detaches the item.
                requireWire(previous.partOf == intent.expected, "part_changed")
                requireWire(intent.assemblyId == null || intent.assemblyId in items, "relation_target_missing")
                items[intent.itemId] = previous.copy(partOf = intent.assemblyId)
            }
            is Intent.CreateAssociation -> {
                requireWire(intent.associationId !in associations, "association_id_used")
                requireWire(listOf(intent.association.first, intent.association.second).all { it in items }, "association_endpoints")
                associations[intent.associationId] = intent.association
            }
            is Intent.EditAssociation -> {
                val previous = reviewedAssociation(intent.associationId, intent.expected)
                associations[intent.associationId] = previous.copy(role = intent.role)
            }
            is Intent.UnlinkAssociation -> {
                reviewedAssociation(intent.associationId, intent.expected)
                associations.remove(intent.associationId)
            }
            is Intent.ConfigureSetup -> configure(intent.expected, intent.replacement)
            is Intent.CorrectItem -> correct(intent.expected, null, intent.itemId, intent.repairs)
            is Intent.ReplaceSetup -> correct(intent.expected, intent.replacement, null, intent.repairs)
            is Intent.PromoteDetail -> promote(intent)
            is Intent.RetireDetail -> retire(intent)
            is Intent.RenameChoice -> changeChoice(intent.definitionId, intent.choiceId) { it.copy(label = intent.label) }
            is Intent.RetireChoice -> changeChoice(intent.definitionId, intent.choiceId) { it.copy(retired = true) }
            is Intent.DeleteItem, is Intent.CancelAction -> throw IllegalStateException("terminal intent entered ordinary replay")
        }
        // Every ordinary intent ends the same way: the deleted set is removed, then the whole
        // inventory is validated.
        erase(deleted)
        validate()
    }

    private fun CatalogChange.applyCatalogChange() {
        when (this) {
            is CatalogChange.RenameInventory -> catalog = catalog.copy(name = name)
            is CatalogChange.CreateOwner -> {
                requireWire(ownerId !in catalog.owners, "owner_id_used")
                putOwner(ownerId, Owner(name, null))
            }
            is CatalogChange.RenameOwner -> putOwner(ownerId, owner(ownerId).copy(name = name))
            is CatalogChange.LinkOwner -> putOwner(ownerId, owner(ownerId).copy(personId = personId))
            is CatalogChange.DefaultOwner -> {
                // Called only to confirm that the owner exists.
                owner(ownerId)
                catalog = catalog.copy(defaultOwner = ownerId)
            }
            is CatalogChange.DeleteOwner -> {
                owner(ownerId)
                // Deletion fails while the owner is the default or any item still refers to it.
                requireWire(catalog.defaultOwner != ownerId && items.values.none { it.ownerId == ownerId }, "owner_in_use")
                catalog = catalog.copy(owners = catalog.owners - ownerId)
            }
        }
    }

    private fun configure(expected: Setup, replacement: Setup) {
        val current = catalog.setup
        // The setup under review must be the current one, and the catchAll metadata must stay the
        // same.
        requireWire(current == expected, "setup_review_changed")
        requireWire(current.metadata.catchAll == replacement.metadata.catchAll, "setup_keep_item")
        items.values.forEach { item ->
            val oldDetails = current.kinds.getValue(item.kindId).details.associateBy { it.id }
            val newDetails = replacement.kinds[item.kindId]?.details.orEmpty().associateBy { it.id }
            item.details.forEach { detail ->
                val id = detail.definitionId ?: return@forEach
                val value = detail.value as? DetailValue.Number ?: return@forEach
                // Only unitless numbers whose replacement definition is a Number control are
                // checked. Others pass.
                if (value.unit != null) return@forEach
                val after = newDetails[id]?.control as? DefinitionControl.Number ?: return@forEach
                val before = oldDetails.getValue(id).control
                // The old control must also be a Number with the same quantity. If the quantity
                // differs, or the old control is not a Number, configure fails with
                // setup_detail_repair.
                requireWire(before is DefinitionControl.Number && before.quantity == after.quantity, "setup_detail_repair")
            }
        }
        catalog = catalog.copy(setup = replacement)
    }
}
