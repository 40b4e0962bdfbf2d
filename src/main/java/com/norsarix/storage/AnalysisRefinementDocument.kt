/*
 * Records one refinement's id, request, status, result or error and starting inventory setup;
 * AnalysisDraftCodec encodes its envelope.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.Setup

data class AnalysisRefinementDocument(
    val id: String,
    val request: AnalysisRefinementRequest,
    val status: AnalysisRefinementStatus,
    val resultJson: String?,
    val error: String?,
    val sourceSetup: Setup
) { fun retainedEnvelope(): JsonObject = AnalysisDraftCodec.refinementEnvelope(this) }
