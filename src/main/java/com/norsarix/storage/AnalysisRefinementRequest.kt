/*
 * Holds the inputs for refining an analysis: the base64 image, an optional parent id, the earlier
 * turns and a new message.
 */
package com.norsarix.storage

data class AnalysisRefinementRequest(
    val imageBase64: String,
    val parentId: String?,
    val history: List<AnalysisTurn>,
    val message: String,
)
