/*
 * Immutable bundle of the data for one pending review, tied to an action id and a checkpoint
 * token.
 */
package com.norsarix.app.ui.editor

import com.norsarix.reconciliation.DetailDefinition

data class DetailManagementReview(
    val actionId: String,
    val kind: DetailReviewKind,
    val body: DetailReviewBody,
    val definition: DetailDefinition,
    val checkpointToken: String,
    val affected: List<DetailAffectedItem>,
)
