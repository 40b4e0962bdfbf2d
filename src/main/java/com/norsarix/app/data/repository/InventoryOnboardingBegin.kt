/*
 * Starts connecting a local-only Inventory to a pending sign-in by checking the request and saving
 * a PendingInventoryOnboarding record through preferences. If a pending record already exists and
 * matches this request, the call returns without writing, so it can be retried. A differing
 * pending record makes it throw IllegalStateException.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.OnboardingChoice
import com.norsarix.app.data.model.PendingInventoryOnboarding
import com.norsarix.identity.AuthorizationState
import com.norsarix.storage.InventoryStorageMode
import com.norsarix.storage.trackingOwner

internal suspend fun InventoryOnboarding.beginOnboarding(
    attemptId: String,
    inventoryId: String,
    acknowledgeSeparate: Boolean,
) {
    // Both ids must be exactly 32 lowercase hex characters. Any other value, including uppercase
    // or an empty string, throws IllegalArgumentException before any state is read.
    require(listOf(attemptId, inventoryId).all { it.matches(Regex("[0-9a-f]{32}")) })
    val separate = separateChoice(attemptId, acknowledgeSeparate)
    // Every stored field must equal this request, so the only pending record accepted is a retry
    // of the same ConnectLocal start.
    pending()?.let { pending ->
        check(!pending.usingActiveSession) { "Resume the original Inventory connection." }
        check(pending.choice == OnboardingChoice.ConnectLocal) { "Resume the original Inventory connection." }
        check(pending.attemptId == attemptId) { "Resume the original Inventory connection." }
        check(pending.inventoryId == inventoryId) { "Resume the original Inventory connection." }
        check(pending.acknowledgeSeparate == separate) { "Resume the original Inventory connection." }
        return
    }
    check(session.state() == AuthorizationState.LocalOnly) {
        "Use the current signed-in Person to connect this Inventory."
    }
    check(signIn.state()?.id == attemptId) { "Review the pending sign-in first." }
    val person = local.personFor(inventoryId)
    check(person == local.person) { "This Inventory belongs to another Person on this Client." }
    check(local.store.storageMode(person, inventoryId) == InventoryStorageMode.Local) {
        "Check failed."
    }
    // The tracking owner is read now, so the saved record keeps the owner that the local store
    // reported when onboarding began.
    val owner = local.store.trackingOwner(person, inventoryId)
    preferences.persistOnboarding(
        PendingInventoryOnboarding(
            source = local.source,
            attemptId = attemptId,
            localPersonId = person,
            inventoryId = inventoryId,
            trackingOwnerId = owner,
            acknowledgeSeparate = separate,
        ),
    )
}
