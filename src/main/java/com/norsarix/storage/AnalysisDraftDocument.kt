/*
 * Holds one analysis draft's request, status, outcome, sources, refinement and history, and can
 * turn itself into a JSON envelope.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.Setup

/**
 * The internal optionalFields can only be read from this module, yet it still counts in equals,
 * hashCode and copy.
 */
data class AnalysisDraftDocument(
    val action: AnalysisAction,
    val request: AnalysisRequest,
    val status: AnalysisStatus,
    val prepared: Boolean,
    val resultJson: String?,
    val error: String?,
    val sourceSetup: Setup,
    val sourceImageBase64: String?,
    val itemHandles: List<String>?,
    val batchId: String?,
    val firstOnly: Boolean,
    val refinementText: String,
    val refinement: AnalysisRefinementDocument?,
    val history: List<AnalysisTurn>,
    internal val optionalFields: Set<AnalysisOptionalField>
) {
    /**
     * Builds a new envelope through AnalysisDraftCodec on every call, since nothing is cached
     * here.
     */
    fun retainedEnvelope(): JsonObject = AnalysisDraftCodec.envelope(this)
}
