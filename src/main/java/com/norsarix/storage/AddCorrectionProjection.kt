/*
 * Bundles a Kind review with its recomputed proposal, mapped item and location checks, and hands
 * serialization of itself to AddCorrectionCodec.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.CorrectionProposal
import com.norsarix.reconciliation.LocationReviewSummary

data class AddCorrectionProjection(
    val review: AddCorrectionDocument,
    val proposal: CorrectionProposal,
    val proposedItem: AddDraftItem,
    val currentSetupMatches: Boolean,
    val destinations: List<LocationReviewSummary>,
    val locationValid: Boolean,
) { fun retainedEnvelope(): JsonObject = AddCorrectionCodec.projection(this) }
