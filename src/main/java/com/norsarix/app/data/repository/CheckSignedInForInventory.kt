/*
 * Checks that a local Inventory may be onboarded by the signed-in Person, then records a resumable
 * onboarding entry in preferences. The checks run in a fixed order: id format, session match,
 * deleted or denied Person, an already saved onboarding, a pending sign-in, Inventory ownership,
 * then storage mode. Only after every check passes is the record persisted.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.PendingInventoryOnboarding
import com.norsarix.identity.AuthorizationState
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.SignInRequired
import com.norsarix.storage.InventoryStorageMode
import com.norsarix.storage.Store
import com.norsarix.storage.cloudPersonDenied
import com.norsarix.storage.trackingOwner

suspend fun InventoryOnboarding.beginSignedInLocked(
    inventoryId: String, // Selected Inventory.
    expectedPerson: String?, // Person selected before sign-in.
) { // Start onboarding one local Inventory for the signed-in Person.
    // inventoryId must be exactly 32 lowercase hex characters, or require throws
    // IllegalArgumentException before the session is read.
    require(Regex("[0-9a-f]{32}").matches(inventoryId))
    val active = session.personId() ?: throw SignInRequired()
    if (expectedPerson != null && active != expectedPerson) {
        throw SignInRequired()
    }
    // A deleted or denied Person cannot onboard an Inventory.
    if (
        session.state() == AuthorizationState.PersonDeleted ||
        local.store.cloudPersonDenied(active)
    ) {
        throw PersonDeleted()
    }
    // If an onboarding is already saved, the call returns without rewriting it, but only when that
    // record is on the active session for this Person and Inventory; any other saved record fails
    // the check.
    pending()?.let { saved ->
        check(
            saved.usingActiveSession &&
                saved.personId == active &&
                saved.inventoryId == inventoryId
        ) { "Resume the original Inventory connection." }
        return
    }
    check(signIn.state() == null) { "Resolve the pending sign-in first." }
    val personId = local.personFor(inventoryId)
    // The owning Person must be either the Client's local Person or the active one.
    check(personId == local.person || personId == active) {
        "Choose an Inventory tracked on this Client by the current Person."
    }
    // Inventories not in Local storage mode are rejected.
    check(
        local.store.storageMode(personId, inventoryId) == InventoryStorageMode.Local
    ) {
        "Check failed."
    }
    // Record the onboarding so it can be resumed.
    preferences.persistOnboarding(
        PendingInventoryOnboarding(
            local.source,
            Store.id(),
            personId,
            inventoryId,
            local.store.trackingOwner(
                personId,
                inventoryId,
            ),
            personId = active,
            usingActiveSession = true,
        )
    )
}
