/*
 * Before-and-after view of one inventory under a correction action, carrying per-item detail
 * projection rows; both snapshots must share inventoryId or construction throws.
 */
package com.norsarix.app.ui.correction

import com.norsarix.app.ui.editor.DetailProjectionRow

data class CorrectionReview(
    val inventoryId: String,
    val actionId: String,
    val kind: CorrectionKind,
    val body: CorrectionBody,
    val checkpointToken: String,
    val before: CorrectionInventory,
    val after: CorrectionInventory,
    val attempted: Boolean,
    val replacement: CorrectionReplacement?,
    val beforeRows: Map<String, List<DetailProjectionRow>>,
    val afterRows: Map<String, List<DetailProjectionRow>>,
) {
    init {
        require(before.inventoryId == inventoryId && after.inventoryId == inventoryId) {
            "Correction review belongs to another Inventory"
        }
        // Row map keys must equal the matching snapshot's item keys, no extras or gaps.
        require(beforeRows.keys == before.items.keys && afterRows.keys == after.items.keys) {
            "Correction review Detail projections are incomplete"
        }
    }
}
