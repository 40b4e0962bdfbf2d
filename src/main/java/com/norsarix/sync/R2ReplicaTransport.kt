/*
 * Moves replica blobs to and from object storage through signed grants issued by the HTTP API, and
 * passes every other inventory, snapshot, exchange and connection call to the wrapped
 * HttpReplicaTransport. An upload checks the size and the SHA-256 name, asks the API to begin,
 * stops early if the API reports it complete, checks that the grant matches the bytes, sends the
 * PUT and then tells the API to complete. A download asks for a GET grant, fetches the content and
 * rejects it unless its hash matches the blob name. Object transfers use a separate client that
 * neither follows redirects nor retries, and any mismatch or I/O failure surfaces as
 * ProviderUnavailable.
 */
package com.norsarix.sync

import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.ProviderUnavailable
import com.norsarix.storage.ReplicaBlobId
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.ReplicaOwnerId
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class R2ReplicaTransport(
    origin: String,
    apiClient: OkHttpClient,
    private val objectClient: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(60, TimeUnit.SECONDS)
        .build(),
    private val api: HttpReplicaTransport = HttpReplicaTransport(origin, apiClient),
) : CloudInventoryTransport, ReplicaTransport, ConnectionTransport {
    override suspend fun uploadBlob(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId,
        blob: ReplicaBlobId,
        bytes: ByteArray,
    ) = upload(authorization, inventory, blob, bytes, ObjectUploadTarget.Sync)

    override suspend fun uploadConnectionBlob(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId,
        blob: ReplicaBlobId,
        bytes: ByteArray,
    ) = upload(authorization, inventory, blob, bytes, ObjectUploadTarget.Connection)

    private suspend fun upload(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId,
        blob: ReplicaBlobId,
        bytes: ByteArray,
        target: ObjectUploadTarget,
    ) {
        // The limit is 16 MiB (16_777_216 bytes), and empty content is refused before any network
        // call.
        require(bytes.isNotEmpty() && bytes.size <= 16_777_216)
        val digest = java.security.MessageDigest.getInstance("SHA-256").digest(bytes)
        // The blob name must be the lowercase hex SHA-256 of its content.
        require(digest.joinToString("") { "%02x".format(it) } == blob.value)
        val descriptor = ObjectDescriptor(blob.value, bytes.size, ObjectHttpCodec.media(bytes))
        val attempt = ObjectAttempt(
            inventory = inventory,
            id = java.util.UUID.randomUUID().toString().replace("-", ""),
        )
        val preparation = api.call(
            authorization,
            ReplicaEndpoint.BeginObjectUpload,
            ObjectUpload(attempt, descriptor, target),
        )
        when (preparation) {
            // Complete ends the upload with neither a transfer nor a completion call.
            ObjectPreparation.Complete -> return
            is ObjectPreparation.Pending -> Unit
        }
        // Past the when, preparation is smart-cast to Pending, which exposes grant.
        val grant = preparation.grant
        // The signed upload must match exactly what is about to be sent.
        if (
            grant.method != "PUT" ||
            grant.headers["content-length"] != bytes.size.toString() ||
            grant.headers["content-type"] != descriptor.mediaType ||
            grant.headers["x-amz-checksum-sha256"] != Base64.getEncoder().encodeToString(digest)
        ) throw ProviderUnavailable()
        transfer(grant, bytes)
        // Completion is sent only after the PUT succeeds, because transfer throws on any failure.
        api.call(authorization, ReplicaEndpoint.CompleteObjectUpload, attempt)
    }

    override suspend fun downloadBlob(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId,
        blob: ReplicaBlobId,
    ): ByteArray {
        val grant = api.call(
            authorization,
            ReplicaEndpoint.DownloadObject,
            BlobHttpRequest(inventory = inventory, blob = blob),
        )
        // A download grant must carry no headers, so the GET sends nothing beyond the signed URL.
        if (grant.method != "GET" || grant.headers.isNotEmpty()) {
            throw ProviderUnavailable()
        }
        val bytes = transfer(grant, null)
        val digest = java.security.MessageDigest.getInstance("SHA-256").digest(bytes)
        // Hashing the received bytes against the hex name rejects a truncated or altered body.
        if (digest.joinToString("") { "%02x".format(it) } != blob.value) {
            throw ProviderUnavailable()
        }
        return bytes
    }

    private suspend fun transfer(grant: ObjectGrant, bytes: ByteArray?): ByteArray =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(grant.url)
                .method(grant.method, bytes?.toRequestBody())
                .apply { grant.headers.forEach { (name, value) -> header(name, value) } }
                .build()
            try {
                objectClient.newCall(request).execute().use {
                    // Comparing the final request URL with the one built here rejects any response
                    // reached through a different URL.
                    if (!it.isSuccessful || it.request.url != request.url) {
                        throw ProviderUnavailable()
                    }
                    // Uploads get an empty array back, and upload ignores it.
                    if (bytes != null) return@use ByteArray(0)
                    val source = it.body?.source() ?: throw ProviderUnavailable()
                    // Buffer one byte past the limit so an oversized body is detected.
                    source.request(16_777_217L)
                    val output = source.buffer.readByteArray()
                    if (output.isEmpty() || output.size > 16_777_216) {
                        throw ProviderUnavailable()
                    }
                    output
                }
            } catch (_: IOException) {
                throw ProviderUnavailable()
            }
        }

    /**
     * These connection and inventory members forward their arguments to api unchanged.
     */
    override suspend fun prepareConnection(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId,
        checkpoint: com.norsarix.storage.ReplicaCheckpointDocument,
        trackingOwner: ReplicaOwnerId?,
    ) = api.prepareConnection(authorization, inventory, checkpoint, trackingOwner)

    override suspend fun commitConnection(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId,
    ) = api.commitConnection(authorization, inventory)

    override suspend fun inventories(authorization: PersonAuthorization) = api.inventories(authorization)

    override suspend fun createInventory(
        authorization: PersonAuthorization,
        basis: com.norsarix.storage.InventoryBasisDocument,
    ) = api.createInventory(authorization, basis)

    override suspend fun snapshot(authorization: PersonAuthorization, inventory: ReplicaInventoryId) =
        api.snapshot(authorization, inventory)

    override suspend fun exchange(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId,
        request: com.norsarix.storage.SyncExchangeDocument,
    ) = api.exchange(authorization, inventory, request)
}
