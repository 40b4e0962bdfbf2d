/*
 * Turns an inventory's filing links into display data. path walks from an item up through its
 * containers, and summary and location build on it to give an item's container path or a
 * location's full path, each with a kind label. orderedLocations sorts location choices by those
 * paths. moveGraph pairs each item's current filing with its kind.
 */
package com.norsarix.reconciliation

// Names from the outermost container down to the item itself.
internal fun Inventory.path(itemId: ItemId): List<String> {
    val names = mutableListOf<String>()
    var current: ItemId? = itemId
    while (current != null) {
        // Any missing item on the way up throws, so one dangling container link fails the whole
        // path.
        val item = items[current] ?: throw Invalid("item_missing")
        names.add(item.name)
        current = when (val filing = item.fileIn.get()) {
            Filing.Root -> null
            is Filing.InItem -> filing.itemId
            is Filing.NeedsLocation -> {
                // The marker is added after the item's name, so it comes first once reversed; a
                // "Box" needing a location gives ["Needs a location", "Box"].
                names.add("Needs a location")
                null
            }
        }
    }
    return names.reversed()
}

/**
 * path drops the item's own name, leaving only its containers.
 */
internal fun Inventory.summary(id: ItemId) = items[id]?.let { item ->
    ItemReviewSummary(
        id = id.value,
        name = item.name,
        kind = catalog.setup.kinds.getValue(item.kindId).label,
        path = path(id).dropLast(1),
    )
} ?: throw Invalid("item_missing")

/**
 * A null id gives an empty path and a null kind; path is computed before kind, so an unknown id
 * throws item_missing first.
 */
internal fun Inventory.location(id: ItemId?) = LocationReviewSummary(
    id = id?.value,
    path = id?.let { path(it) } ?: emptyList(),
    kind = id?.let { location -> catalog.setup.kinds.getValue(items.getValue(location).kindId).label },
)

// Compares paths segment by segment, then by depth, then by id.
internal fun orderedLocations(candidates: List<LocationReviewSummary>) = candidates.sortedWith { a, b ->
    val left = a.path.map(DetailLabels::searchKey)
    val right = b.path.map(DetailLabels::searchKey)
    val maximum = minOf(left.size, right.size)
    var order = 0
    for (index in 0 until maximum) {
        order = Wire.scalarOrder.compare(left[index], right[index])
        if (order != 0) break
    }
    // When one path is a prefix of the other, the shorter sorts first, so ["A"] comes before ["A",
    // "B"].
    if (order == 0) order = left.size.compareTo(right.size)
    // compareValues puts a null id before any non-null id.
    if (order == 0) compareValues(a.id, b.id) else order
}

internal fun Inventory.moveGraph() = items.mapValues { (_, item) ->
    MoveItem(item.fileIn.get(), item.kindId)
}
