/*
 * Carries every cloud inventory operation over HTTPS to one fixed origin. Each public method only
 * picks a ReplicaEndpoint, wraps its arguments in a request object and passes them to call. call
 * builds the request, runs it on the IO dispatcher, caps and reads the body, maps statuses to
 * identity errors and decodes the reply. createInventory and prepareConnection list inventories
 * first, and connection snapshots must match the requested inventory. I/O failures, oversized
 * bodies, non-success statuses and undecodable bodies surface as ProviderUnavailable.
 */
package com.norsarix.sync

import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.ProviderUnavailable
import com.norsarix.identity.SignInRequired
import com.norsarix.storage.InventoryBasisDocument
import com.norsarix.storage.ReplicaBlobId
import com.norsarix.storage.ReplicaCheckpointDocument
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.ReplicaOwnerId
import com.norsarix.storage.ReplicaSnapshotDocument
import com.norsarix.storage.SyncExchangeDocument
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

class HttpReplicaTransport(origin: String, private val client: OkHttpClient) :
    CloudInventoryTransport {

    /**
     * Parsed once; toHttpUrl throws IllegalArgumentException for a malformed string.
     */
    private val origin: HttpUrl = origin.toHttpUrl()

    init {
        require(this.origin.isHttps && this.origin.encodedPath == "/" && this.origin.username.isEmpty() && this.origin.password.isEmpty() && this.origin.query == null && this.origin.fragment == null)
    }

    /**
     * Redirects and connection retries are off and each call ends after 30 seconds, so a 3xx reply
     * is not followed and becomes ProviderUnavailable.
     */
    constructor(origin: String) : this(
        origin,
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    )

    override suspend fun inventories(authorization: PersonAuthorization): List<ReplicaInventoryId> =
        call(authorization, ReplicaEndpoint.Catalog, Unit).map { it.id }

    override suspend fun createInventory(authorization: PersonAuthorization, basis: InventoryBasisDocument) {
        // The catalog is discarded; the call runs its status checks, so sign-in, deletion or
        // identity errors stop creation before the create request is sent.
        inventories(authorization)
        val created = call(authorization, ReplicaEndpoint.CreateInventory, InventoryCreationHttpRequest(basis))
        // A reply naming a different inventory than the basis is treated as an unavailable
        // provider.
        if (created.inventoryId != basis.inventoryId) throw ProviderUnavailable()
    }

    override suspend fun snapshot(authorization: PersonAuthorization, inventory: ReplicaInventoryId): ReplicaSnapshotDocument =
        call(authorization, ReplicaEndpoint.Snapshot, InventoryHttpRequest(inventory))

    override suspend fun exchange(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId,
        request: SyncExchangeDocument
    ): ReplicaSnapshotDocument =
        call(authorization, ReplicaEndpoint.Exchange, SyncExchangeHttpRequest(inventory, request))

    override suspend fun downloadBlob(authorization: PersonAuthorization, inventory: ReplicaInventoryId, blob: ReplicaBlobId): ByteArray =
        call(authorization, ReplicaEndpoint.DownloadBlob, BlobHttpRequest(inventory, blob))

    override suspend fun uploadBlob(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId,
        blob: ReplicaBlobId,
        bytes: ByteArray
    ) {
        call(
            authorization,
            ReplicaEndpoint.UploadBlob,
            BlobUploadHttpRequest(BlobHttpRequest(inventory, blob), bytes)
        )
    }

    override suspend fun prepareConnection(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId,
        checkpoint: ReplicaCheckpointDocument,
        trackingOwner: ReplicaOwnerId?
    ): ConnectionPreparation {
        inventories(authorization)
        // Pending passes the server's missing blob list through unchanged, while a Complete
        // snapshot must belong to the requested inventory.
        return when (val admission = call(
            authorization,
            ReplicaEndpoint.PrepareConnection,
            ConnectionPrepareHttpRequest(inventory, checkpoint, trackingOwner)
        )) {
            is ConnectionAdmission.Pending -> ConnectionPreparation.Pending(admission.missingBlobs)
            is ConnectionAdmission.Complete ->
                ConnectionPreparation.Complete(admission.snapshot.admitConnectionSnapshot(inventory))
        }
    }

    override suspend fun uploadConnectionBlob(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId,
        blob: ReplicaBlobId,
        bytes: ByteArray
    ) {
        call(
            authorization,
            ReplicaEndpoint.UploadConnectionBlob,
            BlobUploadHttpRequest(BlobHttpRequest(inventory, blob), bytes)
        )
    }

    override suspend fun commitConnection(authorization: PersonAuthorization, inventory: ReplicaInventoryId): ReplicaSnapshotDocument =
        call(authorization, ReplicaEndpoint.CommitConnection, InventoryHttpRequest(inventory))
            .admitConnectionSnapshot(inventory)

    /**
     * If requireInventory rejects the snapshot with IllegalArgumentException, ProviderUnavailable
     * is thrown instead, so a snapshot for another inventory is reported like any other bad reply.
     */
    private fun ReplicaSnapshotDocument.admitConnectionSnapshot(inventory: ReplicaInventoryId): ReplicaSnapshotDocument =
        try {
            requireInventory(inventory)
        } catch (_: IllegalArgumentException) {
            throw ProviderUnavailable()
        }

    internal suspend fun <Q, R> call(
        authorization: PersonAuthorization,
        endpoint: ReplicaEndpoint<Q, R>,
        input: Q
    ): R = withContext(Dispatchers.IO) {
        // Built outside the try, so exceptions from building are not mapped to
        // ProviderUnavailable.
        val request = endpoint.request(origin, authorization, input)
        try {
            // use closes the response on every path, including the throws below.
            client.newCall(request).execute().use { response ->
                if (response.code == 401) throw SignInRequired()
                // Buffers at most one byte past the limit so an oversized body can be rejected.
                val source = response.body?.source()
                val body = if (source != null) {
                    // With a 1000-byte limit and a 5000-byte body, at least 1001 bytes are
                    // buffered and the size check fails; a body within the limit is buffered
                    // whole.
                    source.request(endpoint.responseLimit + 1L)
                    source.buffer.readByteArray()
                } else {
                    // A missing body counts as empty and still goes through the status checks and
                    // decode.
                    ByteArray(0)
                }
                // Checked before the 409 and 410 handling, so an oversized error body yields
                // ProviderUnavailable rather than an identity error.
                if (body.size > endpoint.responseLimit) throw ProviderUnavailable()
                // Only 409 and 410 bodies are parsed for a failure reason; every other status gets
                // Other.
                val failure = when (response.code) {
                    409 -> ReplicaHttpCodec.failure(body)
                    410 -> ReplicaHttpCodec.failure(body)
                    else -> ReplicaFailure.Other
                }
                // Status and reason must agree, so a 409 carrying PersonDeleted falls through to
                // ProviderUnavailable.
                if (response.code == 410 && failure == ReplicaFailure.PersonDeleted) throw PersonDeleted()
                if (response.code == 409 && failure == ReplicaFailure.IdentityChanged) throw SignInRequired()
                // isSuccessful means a status from 200 to 299.
                if (!response.isSuccessful) throw ProviderUnavailable()
                try {
                    // The decoded value is returned from use and withContext as call's result.
                    endpoint.decode(body)
                } catch (_: InvalidReplicaResponse) {
                    throw ProviderUnavailable()
                }
            }
        } catch (_: IOException) {
            // Connect, timeout and body read errors all become ProviderUnavailable.
            throw ProviderUnavailable()
        }
    }
}
