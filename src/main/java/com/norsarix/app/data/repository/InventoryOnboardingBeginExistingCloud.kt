/*
 * Starts onboarding onto a Person who already has cloud Inventories: with discardLocal it discards
 * the local data, otherwise it only signs in. On a first call the review must still match a fresh
 * preview. The store and preferences then switch to the cloud Person and the local discard is
 * prepared before the pending record is saved.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.ExistingCloudDestination
import com.norsarix.app.data.model.OnboardingChoice
import com.norsarix.app.data.model.PendingInventoryOnboarding
import com.norsarix.storage.prepareLocalDiscard
import com.norsarix.storage.resumeCloudPerson

internal suspend fun InventoryOnboarding.beginExistingCloudOnboarding(
    review: ConnectionReview,
    discardLocal: Boolean,
) {
    // A true discardLocal is accepted only for a Collision review, and a false one only for
    // SignInOnly. Any other pairing throws.
    check(
        review.choice == if (discardLocal) {
            ConnectionChoice.Collision
        } else {
            ConnectionChoice.SignInOnly
        },
    ) { "Check failed." }
    val cloud = ExistingCloudDestination(
        personId = checkNotNull(review.person).id,
        inventories = review.cloudInventories,
    )
    check(cloud.inventories.isNotEmpty()) { "Check failed." }
    val choice =
        if (discardLocal) OnboardingChoice.DiscardLocal else OnboardingChoice.SignInOnly
    pending()?.let { pending ->
        check(
            pending.attemptId == review.attemptId &&
                pending.inventoryId == review.inventoryId &&
                pending.choice == choice &&
                pending.existingCloud == cloud,
        ) { "Resume the original connection choice." }
        return
    }
    // Recomputing the preview rejects a review that has gone stale because the sign-in, session or
    // local state changed since it was built.
    check(
        InventoryConnectionPreview(local, signIn, session, transport)
            .inspect(review.attemptId, review.inventoryId, preferences.getFirstSignIn(local.source)) ==
            review,
    ) { "The connection choices changed. Review them again." }
    val pending = PendingInventoryOnboarding(
        source = local.source,
        attemptId = review.attemptId,
        localPersonId = local.person,
        inventoryId = review.inventoryId,
        trackingOwnerId = null,
        acknowledgeSeparate = separateChoice(
            attemptId = review.attemptId,
        ),
        choice = choice,
        existingCloud = cloud,
    )
    local.store.resumeCloudPerson(cloud.personId, review.attemptId)
    preferences.resumeCloudPerson(local.source, cloud.personId)
    local.store.prepareLocalDiscard(pending.discardTarget())
    // The record is saved last, so a failure in an earlier step leaves no pending record and the
    // next call runs every check again.
    preferences.persistOnboarding(pending)
}
