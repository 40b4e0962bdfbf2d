/*
 * Holds the paired client and cloud reviews plus the internal confirmation; toString prints fixed
 * text, keeping its token and ID token out of string output.
 */
package com.norsarix.app.identity

import com.norsarix.identity.ConfirmedPersonDeletion
import com.norsarix.identity.PersonDeletionReview

class PersonDeletionConfirmationReview internal constructor(
    val client: ClientPersonDeletionReview,
    val cloud: PersonDeletionReview,
    internal val confirmation: ConfirmedPersonDeletion,
) {
    override fun toString(): String = "PersonDeletionConfirmationReview(redacted)"
}
