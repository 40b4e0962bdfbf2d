/*
 * Groups an expected kind id with its snapshot filing and details.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.SnapshotDetail
import com.norsarix.reconciliation.SnapshotFiling

data class CorrectionExpectedDocument(val kindId: String, val filing: SnapshotFiling, val details: List<SnapshotDetail>)
