/*
 * Gates the assistant's cloud calls behind identity and ownership checks. Both public entry points
 * run on the IO dispatcher and go through authorized, which resolves the session, person and
 * store, rejects denied or deleted people and inventories outside the owner's cloud set, and
 * fetches a token before handing the transport to the caller's operation. Store and session
 * providers are read on every call, while the transport is built once. Failures become AiAccess
 * values carried by AiFailure, and a deletion is recorded in both store and session before it is
 * reported.
 */
package com.norsarix.app.ai

import com.norsarix.app.data.repository.LocalInventories
import com.norsarix.app.identity.CloudIdentity
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.identity.AuthorizationState
import com.norsarix.identity.CloudSession
import com.norsarix.identity.CloudUse
import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.ProviderUnavailable
import com.norsarix.identity.SignInRequired
import com.norsarix.storage.Store
import com.norsarix.storage.cloudInventories
import com.norsarix.storage.cloudPersonDenied
import com.norsarix.storage.denyCloudPerson
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cloud-only assistant. Every request revalidates the signed-in identity immediately before
 * the network call.
 */
@Singleton
class InventoryAi private constructor(
    private val store: () -> Store,
    private val session: () -> CloudSession?,
    private val transport: () -> AiTransport?
) {
    /**
     * Without configured identity, the session is null, so every call reports SignInRequired, and
     * no transport is built.
     */
    @Inject
    constructor(local: LocalInventories, identity: CloudIdentity, telemetry: ClientTelemetry) : this(
        store = { local.store },
        session = { if (identity.configured) identity.session else null },
        transport = {
            if (identity.configured) HttpAiTransport("https://api.example", telemetry.httpClient(75)) else null
        }
    )

    // Built on first use and reused afterwards.
    private val hosted by lazy { transport() }

    /**
     * Wraps fixed instances, so the configuration checks of the injected constructor do not apply.
     */
    internal constructor(store: Store, session: CloudSession, transport: AiTransport) : this(
        store = { store },
        session = { session },
        transport = { transport }
    )

    /**
     * Returns failures as values instead of throwing. A PersonDeleted answer from the client is
     * thrown so that authorized records the deletion, then caught here and returned.
     */
    suspend fun access(inventory: String): AiAccess = withContext(Dispatchers.IO) {
        try {
            authorized(inventory) { client, authorization ->
                client.access(authorization, inventory).also { if (it == AiAccess.PersonDeleted) throw AiFailure(it) }
            }
        } catch (failure: AiFailure) {
            failure.access
        }
    }

    /**
     * Unlike access, any AiFailure propagates to the caller.
     */
    suspend fun request(inventory: String, action: AiAction, body: AiRequest): AiResult =
        withContext(Dispatchers.IO) {
        authorized(inventory) { client, authorization -> client.request(authorization, inventory, action, body) }
    }

    /**
     * Checks the signed-in person, their cloud state and the inventory's owner, then runs [operation]
     * with a fresh token.
     */
    private suspend fun <T> authorized(
        inventory: String,
        operation: suspend (AiTransport, PersonAuthorization) -> T
    ): T {
        val currentSession = session() ?: throw AiFailure(AiAccess.SignInRequired)
        val person = currentSession.personId() ?: throw AiFailure(AiAccess.SignInRequired)
        val currentStore = store()
        // Declared outside the try so the handlers can tell whether a token was already issued.
        var token: String? = null
        try {
            // Checked before any provider call so a denied or deleted person never reaches it.
            if (currentStore.cloudPersonDenied(person)) throw PersonDeleted()
            if (currentSession.state(person) == AuthorizationState.PersonDeleted) throw PersonDeleted()
            val owner = currentStore.inventoryPerson(inventory)
            // Runs before the owner comparison, so an inventory missing from its owner's cloud set
            // reports CloudInventoryRequired even when another person owns it.
            if (inventory !in currentStore.cloudInventories(owner)) throw AiFailure(AiAccess.CloudInventoryRequired)
            if (owner != person) {
                // The inventory belongs to a different person than the signed-in one.
                throw AiFailure(AiAccess.SignInRequired)
            }
            // A null token throws SignInRequired while token is still null, so accessRejected is
            // skipped.
            token = currentSession.tokenFor(CloudUse.ForegroundAction, person) ?: throw SignInRequired()
            // The lazy value caches a null transport too, so this instance stays Unavailable; the
            // token has already been fetched by this point.
            val client = hosted ?: throw AiFailure(AiAccess.Unavailable)
            return operation(client, PersonAuthorization(person, token))
        } catch (required: SignInRequired) {
            if (token != null) currentSession.accessRejected(token, person)
            throw AiFailure(AiAccess.SignInRequired)
        } catch (unavailable: ProviderUnavailable) {
            throw AiFailure(AiAccess.Unavailable)
        } catch (deleted: PersonDeleted) {
            currentStore.denyCloudPerson(person)
            currentSession.personDeleted(person)
            throw AiFailure(AiAccess.PersonDeleted)
        } catch (failure: AiFailure) {
            // Other AiFailures pass through unchanged; a PersonDeleted failure from the operation
            // is handled like a PersonDeleted exception.
            if (failure.access != AiAccess.PersonDeleted) throw failure
            currentStore.denyCloudPerson(person)
            currentSession.personDeleted(person)
            throw AiFailure(AiAccess.PersonDeleted)
        } catch (e: IOException) {
            // Network failures report the assistant as unavailable.
            throw AiFailure(AiAccess.Unavailable)
        }
    }

}
