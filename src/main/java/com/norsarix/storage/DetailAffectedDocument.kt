/*
 * Holds one item's detail rows before and after a change, within a context.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.ProjectedDetailRow

data class DetailAffectedDocument(
    val itemId: String,
    val context: String,
    val before: List<ProjectedDetailRow>,
    val after: List<ProjectedDetailRow>,
)
