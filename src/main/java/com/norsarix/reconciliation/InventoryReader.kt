/*
 * Reads inventory JSON into an InventorySnapshot. readInventory builds the typed model first, then
 * read flattens its typed ids into raw values for owners, items, filings and associations. Each
 * item detail is turned back into wire form and decoded again by detail. photo checks a raw photo
 * object on its own, and each required field it lacks is rejected as input_shape.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject

internal object InventoryReader {
    fun detail(value: JsonObject): SnapshotDetail {
        val definition = ItemInputCodec.detail(value)
        return SnapshotDetail(
            id = definition.id.value,
            definitionId = definition.definitionId?.value,
            label = (definition.origin as? DetailOrigin.Extra)?.label,
            value = definition.value.projected(),
            choices = definition.choices,
            retainedEnvelope = definition.toWire(),
        )
    }

    fun photo(value: JsonObject): SnapshotPhoto {
        val id = id(value.get("id") ?: throw Invalid("input_shape"))
        val blobId = text(value.get("blob_id") ?: throw Invalid("input_shape"))
        // The blob id must be exactly 64 lowercase hex characters, so an uppercase digest fails
        // with stable_id.
        requireWire(blobId.matches(Regex("[0-9a-f]{64}")), "stable_id")
        val media = text(value.get("media_type") ?: throw Invalid("input_shape"))
        // Any media type other than these three fails with photo_media.
        requireWire(media in setOf("image/jpeg", "image/png", "image/webp"), "photo_media")
        return SnapshotPhoto(id, blobId, media)
    }

    fun read(value: JsonObject): InventorySnapshot {
        val inventory = readInventory(value)
        val owners = inventory.catalog.owners.mapKeys { it.key.value }.mapValues { (id, owner) ->
            SnapshotOwner(id, owner.name, owner.personId?.value, id == inventory.catalog.defaultOwner.value)
        }
        val items = inventory.items.mapKeys { it.key.value }.mapValues { (_, item) ->
            val recordedId = item.recordedId.get().value
            val filing = when (val current = item.fileIn.get()) {
                Filing.Root -> SnapshotFiling.InventoryRoot
                is Filing.InItem -> SnapshotFiling.InItem(current.itemId.value)
                is Filing.NeedsLocation -> SnapshotFiling.NeedsLocation(current.deletedItemId.value)
            }
            SnapshotItem(
                id = recordedId,
                name = item.name,
                description = item.description,
                ownerId = item.ownerId.value,
                kindId = item.kindId.value,
                filing = filing,
                partOf = item.partOf?.value,
                details = item.details.map { detail(it.toWire()) },
                photos = item.photos.map { SnapshotPhoto(it.id.value, it.blobId.value, it.media.wireName) },
                retainedEnvelope = item.toWire(),
            )
        }
        val associations = inventory.associations.mapKeys { it.key.value }.mapValues { (_, association) ->
            RelationshipAssociation(
                ends = listOf(association.first.value, association.second.value),
                designation = association.role.get()?.let { role ->
                    RelationshipDesignation(role = role.kind, itemId = role.itemId.value)
                } ?: RelationshipDesignation(null, null),
            )
        }
        // retainedEnvelope is a deep copy, so later changes to the input object do not reach the
        // snapshot.
        return InventorySnapshot(
            id = id(value.get("inventory_id") ?: throw Invalid("input_shape")),
            name = inventory.catalog.name,
            setup = inventory.catalog.setup,
            owners = owners,
            defaultOwnerId = inventory.catalog.defaultOwner.value,
            items = items,
            deletedItemIds = inventory.catalog.deleted.map { it.value },
            associations = associations,
            retainedEnvelope = value.deepCopy(),
        )
    }
}
