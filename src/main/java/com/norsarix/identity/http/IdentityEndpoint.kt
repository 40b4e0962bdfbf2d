/*
 * Describes each identity and person call as one fixed value: its path segments under the origin,
 * its HTTP method, the single success status it accepts, and functions that turn a request value
 * into a body and response bytes into a result. IdentityHttp.execute uses them in order: url
 * builds the address, encode supplies the body, and decode runs only after the status equals
 * successStatus. ResumeRevocation and CancelDeletion take an id, so they are classes built per
 * call; the rest are singletons.
 */
package com.norsarix.identity.http

import okhttp3.HttpUrl
import okhttp3.RequestBody

// Each endpoint fixes its path, method, expected success status and body codecs.
internal sealed class IdentityEndpoint<Q : Any, R : Any>(
    private val segments: List<String>,
    val method: HttpMethod,
    val successStatus: Int,
    val encode: (Q) -> RequestBody?,
    val decode: (ByteArray) -> R
) {
    fun url(origin: HttpUrl): HttpUrl = origin.newBuilder().apply {
        segments.forEach { addPathSegment(it) }
    }.build()

    object Discover : IdentityEndpoint<ProofRequest, DiscoveryResponse>(
        listOf("api", "identity", "discover"), HttpMethod.Post, 200,
        jsonBody(ProofRequest.serializer()), jsonResponse(DiscoveryResponse.serializer())
    )

    object Start : IdentityEndpoint<EmptyRequest, ChallengeResponse>(
        listOf("api", "identity", "start"), HttpMethod.Post, 200,
        jsonBody(EmptyRequest.serializer()), jsonResponse(ChallengeResponse.serializer())
    )

    object Challenge : IdentityEndpoint<ChallengeRequest, ChallengeResponse>(
        listOf("api", "identity", "challenge"), HttpMethod.Post, 200,
        jsonBody(ChallengeRequest.serializer()), jsonResponse(ChallengeResponse.serializer())
    )

    object Establish : IdentityEndpoint<EstablishRequest, PersonResponse>(
        listOf("api", "identity", "establish"), HttpMethod.Post, 200,
        jsonBody(EstablishRequest.serializer()), jsonResponse(PersonResponse.serializer())
    )

    object Link : IdentityEndpoint<LinkRequest, PersonResponse>(
        listOf("api", "identity", "link"), HttpMethod.Post, 200,
        jsonBody(LinkRequest.serializer()), jsonResponse(PersonResponse.serializer())
    )

    object Revoke : IdentityEndpoint<ProofRequest, RevocationResponse>(
        listOf("api", "identity", "revoke"), HttpMethod.Post, 200,
        jsonBody(ProofRequest.serializer()), jsonResponse(RevocationResponse.serializer())
    )

    /**
     * The revocation id becomes the last path segment, so each id needs a new instance.
     */
    class ResumeRevocation(id: String) : IdentityEndpoint<EmptyRequest, RevocationResponse>(
        listOf("api", "identity", "revocations", id), HttpMethod.Post, 200,
        jsonBody(EmptyRequest.serializer()), jsonResponse(RevocationResponse.serializer())
    )

    /**
     * Success here is 204 with no body; emptyResponse rejects any returned bytes and yields Unit.
     */
    object Unlink : IdentityEndpoint<UnlinkRequest, Unit>(
        listOf("api", "identity", "unlink"), HttpMethod.Post, 204,
        jsonBody(UnlinkRequest.serializer()), ::emptyResponse
    )

    /**
     * A GET carries no body, so encode ignores its Unit input and returns null.
     */
    object Person : IdentityEndpoint<Unit, PersonResponse>(
        listOf("api", "person"), HttpMethod.Get, 200,
        { null }, jsonResponse(PersonResponse.serializer())
    )

    /**
     * It shares the path with Person; only the PATCH method and the name body tell them apart.
     */
    object DisplayName : IdentityEndpoint<NameRequest, PersonResponse>(
        listOf("api", "person"), HttpMethod.Patch, 200,
        jsonBody(NameRequest.serializer()), jsonResponse(PersonResponse.serializer())
    )

    object Profile : IdentityEndpoint<Unit, ProfileResponse>(
        listOf("api", "person", "identities"), HttpMethod.Get, 200,
        { null }, jsonResponse(ProfileResponse.serializer())
    )

    object ReviewDeletion : IdentityEndpoint<ReviewDeletionRequest, DeletionReviewResponse>(
        listOf("api", "person", "deletion", "reviews"), HttpMethod.Post, 200,
        jsonBody(ReviewDeletionRequest.serializer()), jsonResponse(DeletionReviewResponse.serializer())
    )

    /**
     * The review id sits between fixed segments, e.g. api/person/deletion/reviews/<id>/cancel, and
     * success is an empty 204.
     */
    class CancelDeletion(id: String) : IdentityEndpoint<CancelDeletionRequest, Unit>(
        listOf("api", "person", "deletion", "reviews", id, "cancel"), HttpMethod.Post, 204,
        jsonBody(CancelDeletionRequest.serializer()), ::emptyResponse
    )

    /**
     * Only 202 counts as success; the decoded receiptPath is later turned into a status URL by
     * IdentityHttp.receipt.
     */
    object CommitDeletion : IdentityEndpoint<CommitDeletionRequest, DeletionAcceptedResponse>(
        listOf("api", "person", "deletion"), HttpMethod.Post, 202,
        jsonBody(CommitDeletionRequest.serializer()), jsonResponse(DeletionAcceptedResponse.serializer())
    )
}
