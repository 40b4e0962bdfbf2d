/*
 * Builds a Person deletion review that pairs the local client review with a cloud review. It
 * reviews locally, gets a foreground token and a Delete challenge, and has the browser sign in
 * against the challenge nonce. It then asks the cloud to review using that proof. The result
 * carries a confirmation holding the cloud review, challenge, token and ID token, which prepare
 * later passes to the client deletion.
 */
package com.norsarix.app.identity

import android.app.Activity
import com.norsarix.identity.BrowserAuthentication
import com.norsarix.identity.CloudSession
import com.norsarix.identity.CloudUse
import com.norsarix.identity.ConfirmedPersonDeletion
import com.norsarix.identity.IdentityApi
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.ProofPurpose
import com.norsarix.identity.SignInMethod
import com.norsarix.identity.SignInRequired

class PersonDeletionConfirmation internal constructor(
    private val deletion: ClientPersonDeletion,
    private val active: CloudSession,
    private val api: IdentityApi,
    private val browser: BrowserAuthentication,
) {
    suspend fun review(
        personId: String,
        method: SignInMethod,
        activity: Activity,
    ): PersonDeletionConfirmationReview {
        try {
            val initial = deletion.review(personId)
            val token = active.tokenFor(CloudUse.ForegroundAction, personId) ?: throw SignInRequired()
            val challenge = api.challenge(token, ProofPurpose.Delete, personId)
            val proof = browser.login(activity, method, challenge.nonce, false)
            // Repeats the local review and attachment call after the browser step, so an exception
            // from either, such as PersonDeleted, ends the flow before the cloud review.
            deletion.review(personId)
            active.withPersonAttachment(personId, initial.native.signInId) {}

            val cloud = api.reviewDeletion(token, challenge, proof.idToken, personId)
            // The returned client review is this one, taken after the cloud review, not the
            // initial one.
            val client = deletion.review(personId)
            active.withPersonAttachment(personId, initial.native.signInId) {}
            return PersonDeletionConfirmationReview(
                client = client,
                cloud = cloud,
                confirmation = ConfirmedPersonDeletion(cloud, challenge, token, proof.idToken),
            )
        } catch (deleted: PersonDeleted) {
            // The Person was already removed remotely: record it locally, then report it.
            check(deleted.personId == personId) { "Use the captured Person's deletion response." }
            // A PersonDeleted for a different Person fails the check above, so nothing is recorded
            // for it.
            deletion.recordRemoteDeletion(personId)
            throw deleted
        }
    }

    suspend fun prepare(review: PersonDeletionConfirmationReview): ClientPersonDeletionProgress =
        deletion.prepare(review.client, review.confirmation)
}
