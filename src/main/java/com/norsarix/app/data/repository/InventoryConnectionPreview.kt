/*
 * Builds a ConnectionReview for one local Inventory during a provisional sign-in, on the IO
 * dispatcher. It first checks the session and the Inventory, then reads the attempt's discovery
 * and fetches the discovered Person's cloud Inventories. It then checks again that nothing changed
 * before suggesting a choice.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.PendingFirstSignIn
import com.norsarix.identity.AuthorizationState
import com.norsarix.identity.CloudSession
import com.norsarix.identity.IdentityDiscovery
import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.ProvisionalSignIn
import com.norsarix.identity.SignInRequired
import com.norsarix.storage.InventoryStorageMode
import com.norsarix.storage.cloudPersonDenied
import com.norsarix.storage.hasConnectionContent
import com.norsarix.sync.ReplicaTransport

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Compares one local Inventory with the cloud Inventories of the Person found
 * by a provisional sign-in, and suggests how to connect them.
 */
class InventoryConnectionPreview(
    private val local: LocalInventories,
    private val signIn: ProvisionalSignIn,
    private val session: CloudSession,
    private val transport: ReplicaTransport
) {
    suspend fun inspect(
        attemptId: String,
        inventoryId: String,
        resuming: PendingFirstSignIn? = null
    ): ConnectionReview = withContext(Dispatchers.IO) {
        // If the session is not local-only, the lazy message throws SignInRequired instead of an
        // IllegalStateException.
        check(session.state() == AuthorizationState.LocalOnly) { throw SignInRequired() }
        check(local.personFor(inventoryId) == local.person &&
            local.store.storageMode(local.person, inventoryId) == InventoryStorageMode.Local) {
            "Choose one of this Client's local Inventories."
        }
        val discovered = signIn.preview(attemptId)
        // An establishing attempt is accepted only when resuming matches this attempt, the local
        // person and the discovered person.
        val preview = if (discovered.establishing) {
            check(
                resuming != null &&
                    resuming.attemptId == attemptId &&
                    resuming.localPersonId == local.person &&
                    discovered.person?.id == resuming.personId
            ) { "Resume the confirmed connection first." }
            IdentityDiscovery(discovered.person ?: error("Required value was null."), false)
        } else {
            discovered.preview ?: error("Required value was null.")
        }
        val access = preview.person
        val cloud = when {
            access == null -> emptyList()
            // A Person marked as denied in the local store ends the inspection before any cloud
            // request.
            local.store.cloudPersonDenied(access.id) -> throw PersonDeleted()
            // Inventories carried by resuming are reused, so no transport call is made. Otherwise
            // the attempt's full access token is used, while the other branch uses a preview token
            // for the Person.
            discovered.establishing -> resuming?.inventories
                ?: transport.inventories(
                    PersonAuthorization(access.id, signIn.accessToken(attemptId))
                ).map { it.value }
            else -> {
                transport.inventories(
                    PersonAuthorization(access.id, signIn.previewAccessToken(attemptId, access.id))
                ).map { it.value }
            }
        }
        // The sign-in attempt and the session must be unchanged after the cloud lookup.
        check(signIn.state() == discovered && session.state() == AuthorizationState.LocalOnly) {
            throw SignInRequired()
        }
        val hasLocal = local.store.hasConnectionContent(local.person, inventoryId)
        // Order matters. No cloud Inventories always gives FirstConnection, even with local
        // content. With two cloud Inventories, local content gives Collision, and none gives
        // SignInOnly.
        val suggested = when {
            cloud.isEmpty() -> ConnectionChoice.FirstConnection
            hasLocal -> ConnectionChoice.Collision
            else -> ConnectionChoice.SignInOnly
        }
        // The link is offered only while the preview marks a link candidate and a separate
        // connection is not yet confirmed.
        ConnectionReview(
            attemptId,
            inventoryId,
            preview.person,
            preview.linkCandidate && !discovered.separateConfirmed,
            cloud,
            suggested
        )
    }
}
