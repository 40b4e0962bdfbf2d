/*
 * Models each replica HTTP call as a singleton endpoint that pairs a verb, a response size cap, a
 * path builder, a body builder and a response decoder. Callers pass an origin, an authorization
 * and typed input to request to get an OkHttp Request, then pass the response bytes to decode on
 * the same endpoint. The endpoints share the companion's path constants, media types and the
 * jsonBody helper. responseLimit is only exposed here, so the caller must enforce it before
 * decoding.
 */
package com.norsarix.sync

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.norsarix.identity.PersonAuthorization
import com.norsarix.reconciliation.Wire
import com.norsarix.storage.ReplicaSnapshotDocument
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The private constructor means only the objects nested below can be endpoints, so Q and R always
 * match one of the listed pairs.
 */
internal sealed class ReplicaEndpoint<Q, R> private constructor(
    private val verb: HttpVerb,
    val responseLimit: Int,
    private val segments: (Q) -> List<String>,
    private val body: (Q) -> RequestBody?,
    private val response: (ByteArray) -> R,
) {
    fun request(origin: HttpUrl, authorization: PersonAuthorization, input: Q): Request =
        Request.Builder()
            .url(
                origin.newBuilder().apply {
                    // addPathSegment appends after the origin's own path and percent-encodes each
                    // value, so an id containing a slash stays one segment; for example, origin
                    // /base with Snapshot for inventory a1 gives /base/api/inventories/a1/sync.
                    segments(input).forEach(::addPathSegment)
                }.build(),
            )
            .header(AUTHORIZATION, "$BEARER ${authorization.accessToken}")
            .header(PERSON, authorization.personId)
            .method(verb.wireName, body(input))
            .build()

    /**
     * Only applies the decoder and does no size check against responseLimit.
     */
    fun decode(bytes: ByteArray): R = response(bytes)

    data object Catalog : ReplicaEndpoint<Unit, List<CloudInventoryRecord>>(
        HttpVerb.Get,
        JSON_LIMIT,
        { listOf(API, INVENTORIES) },
        { null },
        ReplicaHttpCodec::catalog,
    )

    data object CreateInventory : ReplicaEndpoint<InventoryCreationHttpRequest, CreatedInventoryRecord>(
        HttpVerb.Post,
        JSON_LIMIT,
        { listOf(API, INVENTORIES) },
        { request ->
            jsonBody(
                JsonObject().apply {
                    // The basis envelope is sent as the only field of a new JSON object, not as
                    // the whole body.
                    add(BASIS_BODY, request.basis.retainedEnvelope)
                },
            )
        },
        ReplicaHttpCodec::createdInventory,
    )

    data object Snapshot : ReplicaEndpoint<InventoryHttpRequest, ReplicaSnapshotDocument>(
        HttpVerb.Get,
        JSON_LIMIT,
        { listOf(API, INVENTORIES, it.inventory.value, SYNC) },
        { null },
        ReplicaHttpCodec::snapshot,
    )

    data object Exchange : ReplicaEndpoint<SyncExchangeHttpRequest, ReplicaSnapshotDocument>(
        HttpVerb.Post,
        JSON_LIMIT,
        { listOf(API, INVENTORIES, it.inventory.value, SYNC) },
        { jsonBody(it.document.retainedEnvelope) },
        ReplicaHttpCodec::snapshot,
    )

    /**
     * The response bytes are returned unchanged, so the caller receives the raw blob.
     */
    data object DownloadBlob : ReplicaEndpoint<BlobHttpRequest, ByteArray>(
        HttpVerb.Get,
        BLOB_LIMIT,
        { listOf(API, INVENTORIES, it.inventory.value, SYNC, BLOBS, it.blob.value) },
        { null },
        { it },
    )

    /**
     * The cap is 16 KiB (16,384 bytes), far below BLOB_LIMIT, because the response is decoded into
     * an ObjectGrant and is not the blob bytes themselves.
     */
    data object DownloadObject : ReplicaEndpoint<BlobHttpRequest, ObjectGrant>(
        HttpVerb.Get,
        16 * 1024,
        { listOf(API, INVENTORIES, it.inventory.value, SYNC, BLOBS, it.blob.value, "download") },
        { null },
        ObjectHttpCodec::download,
    )

    data object BeginObjectUpload : ReplicaEndpoint<ObjectUpload, ObjectPreparation>(
        HttpVerb.Post,
        16 * 1024,
        { listOf(API, INVENTORIES, it.attempt.inventory.value, "uploads") },
        { jsonBody(ObjectHttpCodec.begin(it)) },
        ObjectHttpCodec::preparation,
    )

    data object CompleteObjectUpload : ReplicaEndpoint<ObjectAttempt, Unit>(
        HttpVerb.Post,
        16 * 1024,
        { listOf(API, INVENTORIES, it.inventory.value, "uploads", it.id, "complete") },
        { ByteArray(0).toRequestBody(JSON_MEDIA) },
        ObjectHttpCodec::completed,
    )

    data object UploadBlob : ReplicaEndpoint<BlobUploadHttpRequest, Unit>(
        HttpVerb.Put,
        BLOB_LIMIT,
        { listOf(API, INVENTORIES, it.target.inventory.value, SYNC, BLOBS, it.target.blob.value) },
        { it.bytes.toRequestBody(BINARY_MEDIA) },
        { Unit },
    )

    data object PrepareConnection : ReplicaEndpoint<ConnectionPrepareHttpRequest, ConnectionAdmission>(
        HttpVerb.Post,
        JSON_LIMIT,
        { listOf(API, INVENTORIES, it.inventory.value, CONNECTION) },
        {
            jsonBody(
                JsonObject().apply {
                    add(CHECKPOINT_BODY, it.checkpoint.retainedEnvelope)
                    // tracking_owner_id is always present: when there is no owner it holds an
                    // explicit JSON null instead of being left out.
                    if (it.trackingOwner == null) {
                        add(TRACKING_OWNER_BODY, JsonNull.INSTANCE)
                    } else {
                        addProperty(TRACKING_OWNER_BODY, it.trackingOwner.value)
                    }
                },
            )
        },
        ReplicaHttpCodec::connection,
    )

    /**
     * Matches UploadBlob except that the path uses the connection segment instead of sync.
     */
    data object UploadConnectionBlob : ReplicaEndpoint<BlobUploadHttpRequest, Unit>(
        HttpVerb.Put,
        BLOB_LIMIT,
        { listOf(API, INVENTORIES, it.target.inventory.value, CONNECTION, BLOBS, it.target.blob.value) },
        { it.bytes.toRequestBody(BINARY_MEDIA) },
        { Unit },
    )

    data object CommitConnection : ReplicaEndpoint<InventoryHttpRequest, ReplicaSnapshotDocument>(
        HttpVerb.Post,
        JSON_LIMIT,
        { listOf(API, INVENTORIES, it.inventory.value, CONNECTION, COMMIT) },
        { ByteArray(0).toRequestBody(JSON_MEDIA) },
        ReplicaHttpCodec::snapshot,
    )

    private enum class HttpVerb(val wireName: String) {
        // wireName is the exact method string passed to OkHttp.
        Get("GET"), Post("POST"), Put("PUT")
    }
    companion object {
        private const val API = "api"
        private const val INVENTORIES = "inventories"
        private const val SYNC = "sync"
        private const val CONNECTION = "connection"
        private const val COMMIT = "commit"
        private const val CHECKPOINT_BODY = "checkpoint"
        private const val TRACKING_OWNER_BODY = "tracking_owner_id"
        private const val BLOBS = "blobs"
        private const val BASIS_BODY = "basis"
        /**
         * 32 MiB is 33,554,432 bytes and 16 MiB is 16,777,216, both well within Int range.
         */
        private const val JSON_LIMIT = 32 * 1024 * 1024
        private const val BLOB_LIMIT = 16 * 1024 * 1024
        private const val AUTHORIZATION = "Authorization"
        private const val PERSON = "X-Inventor-Person"
        private const val BEARER = "Bearer"
        private val JSON_MEDIA = "application/json".toMediaType()
        private val BINARY_MEDIA = "application/octet-stream".toMediaType()
        /**
         * All JSON request bodies go through Wire.canonical, so they share one serialization.
         */
        private fun jsonBody(value: JsonElement): RequestBody =
            Wire.canonical(value).toRequestBody(JSON_MEDIA)
    }
}
