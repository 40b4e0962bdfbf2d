/*
 * Turns item requests into the JSON documents stored with each operation. Create and recovery
 * documents carry the same item fields. Edits and photo replacements share an item_id plus changes
 * shape. Every builder takes its key names from the private constants at the end, so renaming one
 * changes every document that uses it.
 */
package com.norsarix.storage

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.norsarix.reconciliation.InventorySnapshotCodec
import com.norsarix.reconciliation.SnapshotPhoto
import com.norsarix.reconciliation.SupportedOperationKind

internal object OrdinaryItemCodec {
    /**
     * Photo replacement is also stored under EDIT_KIND, so its payload must keep the item_id and
     * changes form that edit uses.
     */
    val CREATE_KIND: SupportedOperationKind = SupportedOperationKind.CreateItem
    val EDIT_KIND: SupportedOperationKind = SupportedOperationKind.EditItem
    val MOVE_KIND: SupportedOperationKind = SupportedOperationKind.MoveItems

    fun create(value: NewItemDocument, photos: List<SnapshotPhoto>): JsonObject = Store.obj(
        ITEM to Store.obj(
            ID to value.id,
            NAME to value.name,
            DESCRIPTION to value.description,
            KIND_ID to value.kindId,
            OWNER_ID to value.ownerId,
            FILE_IN to value.fileIn,
            PART_OF to value.partOf,
            DETAILS to InventorySnapshotCodec.details(value.details),
            PHOTOS to InventorySnapshotCodec.photos(photos),
        ),
    )

    /**
     * Only non-null patch fields are written, so a patch with just a name yields changes {name}. A
     * patch whose fields are all null still gives item_id with an empty changes object.
     */
    fun edit(itemId: String, patch: ItemEditPatch): JsonObject {
        val changes = JsonObject()
        patch.name?.let { changes.addProperty(NAME, it) }
        patch.description?.let { changes.addProperty(DESCRIPTION, it) }
        patch.ownerId?.let { changes.addProperty(OWNER_ID, it) }
        return Store.obj(ITEM_ID to itemId, CHANGES to changes)
    }

    /**
     * Unlike edit, a null destination is written as an explicit JSON null, so the destination key
     * is always present. An empty id list gives an empty array.
     */
    fun move(itemIds: List<String>, destinationId: String?): JsonObject = Store.obj(
        ITEM_IDS to JsonArray().also { values -> itemIds.forEach(values::add) },
        DESTINATION to (destinationId?.let(::JsonPrimitive) ?: JsonNull.INSTANCE),
    )

    fun photos(itemId: String, values: List<SnapshotPhoto>): JsonObject = Store.obj(
        ITEM_ID to itemId,
        CHANGES to Store.obj(
            PHOTOS to InventorySnapshotCodec.photos(values),
        ),
    )

    /**
     * Holds create's fields minus photos, with the id lifted to item_id and the rest under
     * request. saveNewItem stages it with the photo bytes before the create operation is saved.
     */
    fun creationRecovery(value: NewItemDocument): JsonObject = Store.obj(
        ITEM_ID to value.id,
        REQUEST to Store.obj(
            NAME to value.name,
            DESCRIPTION to value.description,
            KIND_ID to value.kindId,
            OWNER_ID to value.ownerId,
            FILE_IN to value.fileIn,
            PART_OF to value.partOf,
            DETAILS to InventorySnapshotCodec.details(value.details),
        ),
    )

    private const val ITEM = "item"
    private const val ID = "id"
    private const val NAME = "name"
    private const val DESCRIPTION = "description"
    private const val KIND_ID = "kind_id"
    private const val OWNER_ID = "owner_id"
    private const val FILE_IN = "file_in"
    private const val PART_OF = "part_of"
    private const val DETAILS = "details"
    private const val PHOTOS = "photos"
    private const val ITEM_ID = "item_id"
    private const val CHANGES = "changes"
    private const val ITEM_IDS = "item_ids"
    private const val DESTINATION = "destination"
    private const val REQUEST = "request"
}
