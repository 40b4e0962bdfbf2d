package com.norsarix.identity

/** Progress of a person's deletion request; [toString] shows only the phase. */
data class PersonDeletionProgress(
    val reviewId: String,
    val personId: String,
    val phase: DeletionRequestPhase,
    val receipt: DeletionReceipt?,
) {
    /**
     * Replaces the data-class default, which would print reviewId, personId and receipt along with
     * the phase.
     */
    override fun toString(): String = "PersonDeletionProgress($phase)"
}
