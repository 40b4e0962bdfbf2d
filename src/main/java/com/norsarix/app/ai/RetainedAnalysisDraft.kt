/*
 * Holds a retained Analyze or Placement request together with its status, result, prepared items
 * and history. Construction checks that these parts agree and throws IllegalArgumentException
 * otherwise. Image bytes come from the retained source copy or by decoding the request's Base64
 * image.
 */
package com.norsarix.app.ai

import com.norsarix.reconciliation.Setup
import java.util.Base64

data class RetainedAnalysisDraft(
    val action: AiAction,
    val request: AiRequest,
    val status: RetainedAnalysisStatus,
    val prepared: Boolean,
    val result: AiResult?,
    val error: String?,
    val sourceSetup: Setup,
    private val sourceImageBytes: ByteArray?,
    val itemHandles: List<String>?,
    val batchId: String?,
    val firstOnly: Boolean,
    val refinementText: String,
    val refinement: RetainedAnalysisRefinement?,
    val history: List<AiTurn>
) {
    val hasPreparedItems: Boolean get() = itemHandles != null
    val hasRetainedSourceImage: Boolean get() = sourceImageBytes != null

    init {
        require(action in setOf(AiAction.Analyze, AiAction.Placement)) {
            "Invalid retained analysis action"
        }
        // A result exists exactly when status is Ready.
        require((status == RetainedAnalysisStatus.Ready) == (result != null)) {
            "Retained analysis result does not match its status"
        }
        // Prepared drafts, and only they, keep source bytes.
        require((sourceImageBytes != null) == prepared) {
            "Retained analysis preparation is inconsistent"
        }
        require(itemHandles == null || itemHandles.distinct().size == itemHandles.size) {
            "Retained analysis repeats an Item identity"
        }
        // Each handle must be 32 lowercase hex characters; a null list passes.
        require(itemHandles.orEmpty().all { handle -> handle.matches(Regex("[0-9a-f]{32}")) }) {
            "Invalid retained analysis Item identity"
        }
        require(batchId == null || batchId.matches(Regex("[0-9a-f]{32}"))) {
            "Invalid retained Batch identity"
        }
        require(refinement == null || action == AiAction.Analyze) {
            "Placement analysis cannot contain a refinement"
        }
    }

    fun requestImageBytes(): ByteArray = Base64.getDecoder().decode(request.imageBase64)

    /**
     * Copies so callers can't alter the retained bytes; unprepared drafts fall back to the decoded
     * request image.
     */
    fun originalImageBytes(): ByteArray = sourceImageBytes?.copyOf() ?: requestImageBytes()
}
