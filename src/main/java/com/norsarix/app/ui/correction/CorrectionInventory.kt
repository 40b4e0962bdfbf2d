package com.norsarix.app.ui.correction

import com.norsarix.reconciliation.ItemReviewSummary
import com.norsarix.reconciliation.KindId
import com.norsarix.reconciliation.Setup

/** An Inventory as a correction sees it: its Setup, Owners, live and deleted Items and links. */
data class CorrectionInventory(
    val inventoryId: String,
    val name: String,
    val setup: Setup,
    val owners: Map<String, CorrectionOwner>,
    val defaultOwnerId: String,
    val items: Map<String, CorrectionItem>,
    val deletedIds: List<String>,
    val associations: Map<String, CorrectionAssociation>,
) {
    /** Throws when the Item is not a live Item of this Inventory. */
    fun item(itemId: String): CorrectionItem =
        requireNotNull(items[itemId]) { "This Item is no longer in the Inventory" }

    /** The Item's name, Kind and the names of the Items it is filed in, outermost first. */
    fun summary(itemId: String): ItemReviewSummary {
        val item = item(itemId)
        return ItemReviewSummary(
            item.id,
            item.name,
            setup.kinds[KindId(item.kindId)]?.label ?: "Unavailable Kind",
            path(item.filing),
        )
    }

    fun locationLabel(filing: CorrectionFiling): String =
        path(filing).joinToString(" / ").ifEmpty { "Inventory root" }

    // Walks up the File in chain, nearest parent first, stopping at the root, at an Item that needs
    // a location, or at an unavailable or repeated Item.
    private fun path(filing: CorrectionFiling): List<String> {
        val path = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        var cursor: CorrectionFiling? = filing
        while (cursor != null) {
            cursor = when (cursor) {
                CorrectionFiling.InventoryRoot -> null
                is CorrectionFiling.NeedsLocation -> null.also { path += "Needs a location" }
                is CorrectionFiling.InItem -> {
                    val parent = items[cursor.itemId]?.takeIf { seen.add(cursor.itemId) }
                    if (parent == null) null.also { path += "Unavailable location (${cursor.itemId})" }
                    else parent.filing.also { path += parent.name }
                }
            }
        }
        return path.asReversed()
    }
}
