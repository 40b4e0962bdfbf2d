/*
 * Pairs a draft photo id with its own bytes, unlike RetainedPhoto's blob reference.
 */
package com.norsarix.app.ai

data class RetainedDraftPhoto(
    val id: String,
    val bytes: RetainedBytes,
)
