/*
 * Snapshots sync state: format, Inventory basis, operations by key, ids per revision and committed
 * deletions.
 */
package com.norsarix.app.ui.sync

import com.norsarix.app.ui.correction.CorrectionInventory

data class SyncCheckpoint(
    val format: Int,
    val basis: CorrectionInventory,
    val operations: Map<String, SyncOperation>,
    val revisions: Map<ULong, List<String>>,
    val committedDeletedIds: List<String>,
)
