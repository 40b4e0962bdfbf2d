/*
 * Holds one snapshot of the AI Add values read back from saved state; a null field means its key
 * was absent.
 */
package com.norsarix.app.ai

internal data class AiAddRecoveryState(
    val handle: String?,
    val pendingPhotoPath: String?,
    val pendingParentId: String?,
    val editorHandle: String?,
    val cropHandle: String?,
    val correctionHandle: String?,
    val refining: Boolean,
    val resumeConsumed: Boolean,
)
