/*
 * Wraps a remote identity service in suspend calls, one per operation. Each method picks an
 * IdentityEndpoint, builds a request body and an IdentityAuthorization, then sends them through
 * one shared IdentityHttp. Most replies are converted with toModel. Most flows begin with a
 * challenge from startSignIn or challenge. That challenge's id is then sent with a proof to the
 * proof-based calls. Deletion runs as reviewDeletion, then either commitDeletion or
 * cancelDeletion. Revocation runs as revoke, then continueRevocation with an id.
 */
package com.norsarix.identity

import com.norsarix.identity.http.CancelDeletionRequest
import com.norsarix.identity.http.ChallengeRequest
import com.norsarix.identity.http.CommitDeletionRequest
import com.norsarix.identity.http.DeletionReviewId
import com.norsarix.identity.http.EmptyRequest
import com.norsarix.identity.http.EstablishRequest
import com.norsarix.identity.http.IdentityAuthorization
import com.norsarix.identity.http.IdentityEndpoint
import com.norsarix.identity.http.IdentityHttp
import com.norsarix.identity.http.LinkRequest
import com.norsarix.identity.http.NameRequest
import com.norsarix.identity.http.ProofRequest
import com.norsarix.identity.http.ReviewDeletionRequest
import com.norsarix.identity.http.RevocationId
import com.norsarix.identity.http.UnlinkRequest
import com.norsarix.identity.http.validIdentifier

import okhttp3.OkHttpClient

public class IdentityApi(baseUrl: String, client: OkHttpClient) {
    /**
     * Gives this instance its own newly created OkHttpClient; use the primary constructor to
     * supply a shared one.
     */
    public constructor(baseUrl: String) : this(baseUrl, OkHttpClient())

    /**
     * Built once from the base URL and client; every call below goes through it.
     */
    private val http = IdentityHttp(baseUrl, client)

    /**
     * The only call made with anonymous authorization, so it needs no token; its challenge feeds
     * the proof-based calls.
     */
    public suspend fun startSignIn(): IdentityChallenge =
        http.execute(IdentityEndpoint.Start, EmptyRequest, IdentityAuthorization.Anonymous)
            .toModel()

    /**
     * When expectedPerson is given, it travels in the authorization rather than the body, as it
     * does for most calls here.
     */
    public suspend fun challenge(
        token: String,
        purpose: ProofPurpose,
        expectedPerson: String? = null,
    ): IdentityChallenge = http.execute(
        IdentityEndpoint.Challenge,
        ChallengeRequest(purpose),
        IdentityAuthorization.Authenticated(token, expectedPerson),
    ).toModel()

    public suspend fun discover(
        token: String,
        challenge: IdentityChallenge,
        proof: String,
        expectedPerson: String? = null,
    ): IdentityDiscovery = http.execute(
        IdentityEndpoint.Discover,
        ProofRequest(challenge.id, proof),
        IdentityAuthorization.Authenticated(token, expectedPerson),
    ).toModel()

    /**
     * No expectedPerson goes into the authorization here; the optional localPersonId travels in
     * the body instead.
     */
    public suspend fun establish(
        token: String,
        challenge: IdentityChallenge,
        proof: String,
        acknowledgeSeparate: Boolean,
        localPersonId: String? = null,
    ): PersonIdentity {
        // A non-null localPersonId that fails validIdentifier throws IllegalArgumentException
        // before any request is sent; null skips the check.
        require(localPersonId == null || validIdentifier(localPersonId))
        return http.execute(
            IdentityEndpoint.Establish,
            EstablishRequest(challenge.id, proof, acknowledgeSeparate, localPersonId),
            IdentityAuthorization.Authenticated(token),
        ).toModel()
    }

    public suspend fun link(
        token: String,
        challenge: IdentityChallenge,
        currentProof: String,
        additionalProof: String,
        expectedPerson: String? = null,
    ): PersonIdentity =
        http.execute(
            IdentityEndpoint.Link,
            LinkRequest(challenge.id, currentProof, additionalProof),
            IdentityAuthorization.Authenticated(token, expectedPerson),
        ).toModel()

    /**
     * Unlike link, the expected person is required, checked locally and sent inside LinkRequest,
     * while the authorization carries only the token.
     */
    public suspend fun linkTo(
        token: String,
        challenge: IdentityChallenge,
        currentProof: String,
        additionalProof: String,
        expectedPerson: String,
    ): PersonIdentity {
        require(validIdentifier(expectedPerson))
        return http.execute(
            IdentityEndpoint.Link,
            LinkRequest(challenge.id, currentProof, additionalProof, expectedPerson),
            IdentityAuthorization.Authenticated(token),
        ).toModel()
    }

    /**
     * No model is built from the reply; the call yields Unit once http.execute returns.
     */
    public suspend fun unlink(
        token: String,
        challenge: IdentityChallenge,
        keptProof: String,
        removeSubject: String,
        expectedPerson: String? = null,
    ): Unit = http.execute(
        IdentityEndpoint.Unlink,
        UnlinkRequest(challenge.id, keptProof, removeSubject),
        IdentityAuthorization.Authenticated(token, expectedPerson),
    )

    public suspend fun revoke(
        token: String,
        challenge: IdentityChallenge,
        proof: String,
        expectedPerson: String? = null,
    ): RevocationProgress =
        http.execute(
            IdentityEndpoint.Revoke,
            ProofRequest(challenge.id, proof),
            IdentityAuthorization.Authenticated(token, expectedPerson),
        ).toModel()

    /**
     * The raw id is wrapped in RevocationId, and its value is what selects the ResumeRevocation
     * endpoint.
     */
    public suspend fun continueRevocation(
        token: String,
        id: String,
        expectedPerson: String? = null,
    ): RevocationProgress = http.execute(
        IdentityEndpoint.ResumeRevocation(RevocationId(id).value),
        EmptyRequest,
        IdentityAuthorization.Authenticated(token, expectedPerson),
    ).toModel()

    public suspend fun person(
        token: String,
        expectedPerson: String? = null,
    ): PersonIdentity = http.execute(
        IdentityEndpoint.Person,
        Unit,
        IdentityAuthorization.Authenticated(token, expectedPerson),
    ).toModel()

    /**
     * expectedPerson has no default here, so callers must pass it explicitly, even as null.
     */
    public suspend fun profile(
        token: String,
        expectedPerson: String?,
    ): PersonProfile = http.execute(
        IdentityEndpoint.Profile,
        Unit,
        IdentityAuthorization.Authenticated(token, expectedPerson),
    ).toModel()

    /**
     * The same expectedPerson goes both into the NameRequest body and into the authorization.
     */
    public suspend fun displayName(
        token: String,
        expectedPerson: String,
        name: String,
    ): PersonIdentity = http.execute(
        IdentityEndpoint.DisplayName,
        NameRequest(expectedPerson, name),
        IdentityAuthorization.Authenticated(token, expectedPerson),
    ).toModel()

    /**
     * The reply is converted together with the person id and challenge. The review's id and
     * personId are what cancelDeletion and commitDeletion later send.
     */
    public suspend fun reviewDeletion(
        token: String,
        challenge: IdentityChallenge,
        proof: String,
        expectedPerson: String,
    ): PersonDeletionReview = http.execute(
        IdentityEndpoint.ReviewDeletion,
        ReviewDeletionRequest(challenge.id, proof, expectedPerson),
        IdentityAuthorization.Authenticated(token, expectedPerson),
    ).toModel(expectedPerson, challenge)

    /**
     * Unpacks the review into the id-based overload below.
     */
    public suspend fun cancelDeletion(token: String, review: PersonDeletionReview): Unit =
        cancelDeletion(token, review.id, review.personId)

    /**
     * The review id passes through DeletionReviewId into the endpoint, and personId is sent both
     * in the body and as the authorization's expected person.
     */
    public suspend fun cancelDeletion(token: String, reviewId: String, personId: String): Unit = http.execute(
        IdentityEndpoint.CancelDeletion(DeletionReviewId(reviewId).value),
        CancelDeletionRequest(personId),
        IdentityAuthorization.Authenticated(token, personId),
    )

    public suspend fun commitDeletion(
        token: String,
        challenge: IdentityChallenge,
        proof: String,
        review: PersonDeletionReview,
        confirmed: Boolean,
    ): DeletionReceipt {
        // If confirmed is false, this throws IllegalArgumentException with this message and sends
        // nothing, so confirmed is always true in the body below.
        require(confirmed) { "Confirm the reviewed loss before deleting this Person." }
        // The reply becomes a DeletionReceipt through http.receipt instead of toModel, and the
        // authorization expects the review's personId.
        return http.execute(
            IdentityEndpoint.CommitDeletion,
            CommitDeletionRequest(challenge.id, proof, review.personId, review.id, confirmed),
            IdentityAuthorization.Authenticated(token, review.personId),
        ).let { http.receipt(it) }
    }
}
