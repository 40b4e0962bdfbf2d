package com.norsarix.app.session

/**
 * The ai-add surface's [StateObservation] in comparable terms:
 * the [phase] and how many [draftCount] drafts (and how many already [savedCount]); the
 * status flags (busy / editing / cropping / capturing / refining); a refinement status; whether an
 * error is showing.
 */
data class AiAddObservation(
    val phase: String,
    val draftCount: Int,
    val savedCount: Int,
    val busy: Boolean,
    val editing: Boolean,
    val cropping: Boolean,
    val capturing: Boolean,
    val refining: Boolean,
    val refinementStatus: String?,
    val hasError: Boolean,
) : StateObservation
