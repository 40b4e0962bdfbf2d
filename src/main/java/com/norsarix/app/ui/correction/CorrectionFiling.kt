package com.norsarix.app.ui.correction

/** Filing destination for a Correction. */
sealed interface CorrectionFiling {
    data object InventoryRoot : CorrectionFiling
    data class InItem(val itemId: String) : CorrectionFiling
    /**
     * Holds the deleted Item's id, not a destination to file into.
     */
    data class NeedsLocation(val deletedItemId: String) : CorrectionFiling
}
