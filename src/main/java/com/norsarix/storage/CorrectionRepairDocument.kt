/*
 * Holds one item's repair: expected state, optional kind id, filing and mappings.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.SnapshotFiling

data class CorrectionRepairDocument(
    val itemId: String,
    val expected: CorrectionExpectedDocument,
    val kindId: String?,
    val filing: SnapshotFiling,
    val mappings: List<CorrectionMappingDocument>,
)
