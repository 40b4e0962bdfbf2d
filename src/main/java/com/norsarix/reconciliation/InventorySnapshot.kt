/*
 * Holds an inventory as maps of owners and items keyed by id and rejects inconsistent data when it
 * is built. Tree queries follow each item's filing: children and needsLocation filter items by it,
 * and path follows InItem links upward. Lookups throw when an id is absent.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject

/**
 * Normalized inventory snapshot. Every Item is keyed by its own id and belongs to a known Owner.
 */
data class InventorySnapshot(
    val id: String,
    val name: String,
    val setup: Setup,
    val owners: Map<String, SnapshotOwner>,
    val defaultOwnerId: String,
    val items: Map<String, SnapshotItem>,
    val deletedItemIds: List<String>,
    val associations: Map<String, RelationshipAssociation>,
    val retainedEnvelope: JsonObject,
) {
    /**
     * Construction throws IllegalArgumentException on any broken link between items, their keys
     * and owners.
     */
    init {
        require(owners.containsKey(defaultOwnerId)) { "Inventory has no default Owner" }
        require(items.all { (key, item) -> key == item.id }) { "Inventory Item keys disagree" }
        require(items.values.all { owners.containsKey(it.ownerId) }) { "Inventory Item has no Owner" }
    }

    fun item(itemId: String): SnapshotItem =
        requireNotNull(items[itemId]) { "Item is no longer available." }

    /**
     * A null parentId selects root items.
     */
    fun children(parentId: String?): List<SnapshotItem> = items.values.filter {
        when (val filing = it.filing) {
            SnapshotFiling.InventoryRoot -> parentId == null
            is SnapshotFiling.InItem -> filing.itemId == parentId
            is SnapshotFiling.NeedsLocation -> false
        }
    }

    fun needsLocation(): List<SnapshotItem> = items.values.filter { it.filing is SnapshotFiling.NeedsLocation }

    /**
     * Scans every item's photos; the first match wins.
     */
    fun photo(photoId: String): Pair<SnapshotItem, SnapshotPhoto> =
        items.values.firstNotNullOfOrNull { item -> item.photos.firstOrNull { it.id == photoId }?.let { item to it } }
            ?: error("Photo access denied.")

    /**
     * Example: C filed in B, and B at the root, gives [B, C].
     */
    fun path(itemId: String): List<SnapshotItem> {
        val reversed = mutableListOf<SnapshotItem>(); val seen = linkedSetOf<String>(); var cursor: String? = itemId
        while (cursor != null) {
            // The seen set turns a loop such as A in B and B in A into an exception.
            require(seen.add(cursor)) { "Inventory filing path contains a cycle" }
            val item = item(cursor); reversed += item
            cursor = (item.filing as? SnapshotFiling.InItem)?.itemId
        }
        return reversed.reversed()
    }

    fun pathLabels(itemId: String): List<String> = path(itemId).let { items ->
        buildList {
            // The walk stops at the first item not filed in another item, so only the first item
            // can need a location.
            if (items.firstOrNull()?.filing is SnapshotFiling.NeedsLocation) add("Needs a location")
            addAll(items.map { it.name })
        }
    }
}
