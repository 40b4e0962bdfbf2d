package com.norsarix.app.ui.identity

import com.norsarix.app.identity.PersonDeletionConfirmationReview

data class PersonDeletionConfirmationState(
    val personId: String? = null,
    val step: PersonDeletionStep = PersonDeletionStep.Authenticate,
    val busy: Boolean = false,
    val review: PersonDeletionConfirmationReview? = null,
    val error: String? = null,
    val openRecovery: Boolean = false,
    val remoteDeleted: Boolean = false
) {
    /**
     * closed depends on step alone: reaching Recovery counts as closed, whatever busy, error or
     * remoteDeleted hold.
     */
    val closed: Boolean
        get() = step == PersonDeletionStep.Recovery

    // Only the step and busy flag are shown; the other fields stay out of the text.
    override fun toString(): String = "PersonDeletionConfirmationState(step=$step, busy=$busy)"
}
