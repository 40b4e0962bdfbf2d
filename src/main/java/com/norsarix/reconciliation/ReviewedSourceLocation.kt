package com.norsarix.reconciliation

/** Reviewed source location of an image. */
sealed interface ReviewedSourceLocation {
    /** The image lives at the inventory root. */
    data object InventoryRoot : ReviewedSourceLocation

    /** The image lives inside the named item. */
    data class InItem(val itemId: String) : ReviewedSourceLocation

    /** The recorded location is gone; carries the deleted item id. */
    data class NeedsLocation(val deletedItemId: String) : ReviewedSourceLocation
}
