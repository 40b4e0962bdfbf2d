/*
 * Manages one pending sign-in attempt, stored as a PendingIdentity record in the vault, from its
 * first challenge through discovery, optional linking or establishment, and its hand-off to a
 * CloudSession. Every public method runs inside locked, which moves to the IO dispatcher and holds
 * one Mutex. Each step reads the vault, checks the attempt against the id, challenge and
 * credentials it was given, and writes an updated copy back. A PersonDeleted failure from any step
 * can rewrite the stored attempt as rejected and emit on personDeletionChanges. The usual order is
 * begin, receive, then preview, and then either link, establish, renew, attach or cancel.
 */
package com.norsarix.identity

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the single pending sign-in attempt in [vault] and runs each of its
 * steps under one lock on the IO dispatcher.
 */
class ProvisionalSignIn(
    internal val vault: PendingIdentityVault,
    api: IdentityApi?,
    internal val now: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    // Kept nullable so a build without cloud identity can still construct this class; only code
    // that reaches api fails.
    private val configuredApi = api
    // Each read throws IllegalStateException when no IdentityApi was supplied, so a missing API
    // only fails the step that needs it.
    internal val api: IdentityApi
        get() = checkNotNull(configuredApi) { "Cloud identity is not configured for this build." }
    // Serialises every read-modify-write of the vault. A kotlinx Mutex is not reentrant, so code
    // already inside locked must call the *Locked helpers and never another locked method, or it
    // suspends forever.
    private val mutex = Mutex()
    // With replay = 1, a collector that subscribes after a deletion still receives that deletion.
    private val deletionChanges = MutableSharedFlow<Unit>(replay = 1)
    /** Emits when the pending attempt is marked as belonging to a deleted
     *  Person. The latest event is replayed to new collectors. */
    val personDeletionChanges: SharedFlow<Unit> = deletionChanges.asSharedFlow()

    // Every public entry point goes through here, so vault access is serialised and runs off the
    // caller's thread.
    private suspend fun <T> locked(block: suspend () -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                block()
            } catch (failure: PersonDeleted) {
                // The vault is rewritten only when the failure names a Person and that id matches
                // the stored attempt's knownPersonId; otherwise it is left unchanged.
                val deletedPersonId = failure.personId
                val pending = vault.read()
                if (deletedPersonId != null &&
                    pending != null &&
                    pending.knownPersonId == deletedPersonId
                ) {
                    // Only id and challenge are carried over, so tokens, proof, preview and every
                    // anchor recorded so far are dropped. rejected is set to true and
                    // deletedPersonId is recorded, which makes pending() and beginLocked throw
                    // PersonDeleted from then on.
                    vault.write(
                        PendingIdentity(
                            id = pending.id,
                            challenge = pending.challenge,
                            rejected = true,
                            deletedPersonId = deletedPersonId
                        )
                    )
                    // tryEmit does not suspend, so signalling never waits for collectors while the
                    // lock is held.
                    deletionChanges.tryEmit(Unit)
                }
                // The failure is rethrown after the bookkeeping, so the caller still sees the
                // deletion.
                throw failure
            }
        }
    }

    // Builds the public view of the attempt. needsAuthentication is true when the attempt is
    // rejected, flagged, or has missing or expired tokens, or when no Person is confirmed by the
    // preview and now is outside the challenge window. Example: with challenge 100..400, now = 500
    // and no person, it is true. If person p1 matches the preview's person, the same time leaves
    // it false as long as the tokens are unexpired.
    private fun state(pending: PendingIdentity) = ProvisionalSignInState(
        id = pending.id,
        challenge = pending.challenge,
        preview = pending.preview,
        needsAuthentication = pending.rejected || pending.authenticationRequired ||
            pending.tokens?.let { now() >= it.expiresAt } ?: true ||
            (
                pending.person == null ||
                    pending.preview?.person?.id != pending.person.id
                ) &&
            (now() < pending.challenge.createdAt || now() >= pending.challenge.expiresAt),
        establishing = pending.establishment != null,
        person = pending.person,
        rejected = pending.rejected,
        renewingPersonId = pending.renewingPersonId,
        separateConfirmed = pending.separateIdentity != null,
        linking = pending.link != null
    )

    // Precondition for every id-based step. It throws when no attempt is stored, when a different
    // attempt replaced this one, or when the attempt is already marked deleted.
    internal fun pending(id: String): PendingIdentity {
        val pending = vault.read()
            ?: throw IllegalStateException("This sign-in is no longer pending.")
        if (pending.id != id) {
            throw IllegalStateException("This sign-in has been replaced.")
        }
        // A deleted attempt can still be read through state() and pendingDeletion(), but no step
        // can act on it.
        if (pending.deletedPersonId != null) throw PersonDeleted()
        return pending
    }

    // The Person the attempt is tied to, from whichever anchor it carries.
    // Passed to discovery as the expected Person.
    private val PendingIdentity.knownPersonId: String?
        get() = renewingPersonId ?: establishment?.expectedPerson ?: link?.personId ?: person?.id

    // Returns null when no attempt is stored.
    suspend fun state(): ProvisionalSignInState? = locked {
        vault.read()?.let(::state)
    }

    /** Runs [action] only while no sign-in is pending. */
    suspend fun <T> withoutPendingSignIn(action: suspend () -> T): T = locked {
        // The check and action share one lock hold, so no attempt can begin in between. action
        // must not call this class's locked methods.
        if (vault.read() != null) {
            throw IllegalStateException("Finish or cancel the pending sign-in first.")
        }
        action()
    }

    /** The deleted Person recorded on the pending attempt, if any. */
    suspend fun pendingDeletion(): String? = locked {
        vault.read()?.deletedPersonId
    }

    /** Runs [beforeDiscard] with the id of a pending attempt tied to [personId]
     *  (or null), then erases that attempt. Sign-out and deletion share this order. */
    suspend fun discardDeletedPerson(
        personId: String,
        beforeDiscard: suspend (String?) -> Unit = {},
    ) = locked { runDiscardPerson(personId, beforeDiscard) }

    // Runs the same discard step under the lock as discardDeletedPerson.
    suspend fun discardForSignOut(
        personId: String,
        beforeDiscard: suspend (String?) -> Unit = {},
    ) = locked { runDiscardPerson(personId, beforeDiscard) }

    /** Returns the pending attempt when it renews the same Person (or none),
     *  otherwise starts a new attempt with a fresh challenge. */
    internal suspend fun beginLocked(renewingPersonId: String?): ProvisionalSignInState {
        // Caller must already hold the lock; begin and renewal routines reach this from inside
        // locked.
        val pending = vault.read()
        if (pending != null) {
            if (pending.deletedPersonId != null) {
                throw PersonDeleted()
            }
            // An existing attempt is reused only for the same renewal target, where null matches
            // null. A plain begin while renewing p1, for example, is refused.
            if (pending.renewingPersonId != renewingPersonId) {
                throw IllegalStateException("Resolve the original sign-in first.")
            }
            return state(pending)
        }
        // A random UUID with dashes removed gives a 32-character hex attempt id.
        val attemptId = UUID.randomUUID().toString().replace("-", "")
        // startSignIn runs before anything is written, so if it fails the vault stays empty.
        val challenge = api.startSignIn()
        val started = PendingIdentity(
            id = attemptId,
            challenge = challenge,
            renewingPersonId = renewingPersonId
        )
        vault.write(started)
        return state(started)
    }

    // Returns the current attempt unchanged when a plain, non-renewing attempt already exists.
    suspend fun begin(): ProvisionalSignInState = locked { beginLocked(null) }

    /** Starts an attempt that renews the session of [personId]. */
    suspend fun beginRenewal(personId: String): ProvisionalSignInState = locked {
        runBeginRenewal(personId)
    }

    /** Replaces the attempt's challenge and drops everything proved under the
     *  old one. */
    suspend fun restart(id: String): ProvisionalSignInState = locked {
        // Anchors such as renewingPersonId, establishment, link, person and separateIdentity
        // survive a restart. Only material tied to the old challenge is cleared.
        val pending = pending(id)
        if (pending.rejected) throw IdentityConflict()
        val restarted = pending.copy(
            challenge = api.startSignIn(),
            tokens = null,
            proof = null,
            preview = null,
            linkChallenge = null,
            authenticationRequired = false
        )
        vault.write(restarted)
        state(restarted)
    }

    suspend fun receive(
        id: String,
        challengeId: String,
        login: LoginResult
    ): ProvisionalSignInState = locked {
        // Accepts the login produced for the current challenge and then previews it in the same
        // lock hold.
        val pending = pending(id)
        if (pending.rejected) throw IdentityConflict()
        if (pending.challenge.id != challengeId) {
            throw IllegalStateException("This authentication challenge has been replaced.")
        }
        val tokens = login.tokens
            ?: throw IllegalStateException("This login did not include session credentials.")
        val nowSeconds = now()
        // Example: with challenge 100..400 and token expiry 5000, now = 400 throws SignInRequired,
        // while now = 399 continues.
        if (nowSeconds < pending.challenge.createdAt ||
            nowSeconds >= pending.challenge.expiresAt ||
            nowSeconds >= tokens.expiresAt
        ) throw SignInRequired()
        // Credentials must be complete, consistent and valid for at most a day.
        check(
            login.idToken.isNotBlank() &&
                login.accessToken.isNotBlank() &&
                tokens.refreshToken.isNotBlank() &&
                login.accessToken == tokens.accessToken &&
                tokens.expiresAt - now() <= 86400L
        )
        // Storing credentials is idempotent. Repeating the same login re-runs the preview, but
        // different credentials need restart first, since restart clears tokens and proof.
        val currentTokens = pending.tokens
        if (currentTokens != null) {
            if (pending.proof != login.idToken ||
                currentTokens.accessToken != tokens.accessToken ||
                currentTokens.refreshToken != tokens.refreshToken ||
                currentTokens.expiresAt != tokens.expiresAt
            ) throw IllegalStateException("Restart authentication before replacing its credentials.")
        } else {
            // The record read by previewLocked comes from the vault, so this write must happen
            // first.
            vault.write(pending.copy(tokens = tokens, proof = login.idToken))
        }
        // The stored record is re-read by id instead of reusing the local copy.
        previewLocked(id)
    }

    // Caller must hold the lock. A stored preview is returned without calling discover again, so
    // discovery runs at most once per challenge.
    private suspend fun previewLocked(id: String): ProvisionalSignInState {
        val pending = pending(id)
        if (pending.rejected) throw IdentityConflict()
        if (state(pending).needsAuthentication) throw SignInRequired()
        if (pending.preview != null) return state(pending)
        val knownPersonId = pending.knownPersonId
        val preview = try {
            api.discover(
                pending.tokens?.accessToken ?: error("Required value was null."),
                pending.challenge,
                pending.proof ?: error("Required value was null."),
                knownPersonId
            )
        } catch (deleted: PersonDeleted) {
            // An attempt with no Person anchor is dropped entirely.
            if (knownPersonId == null) vault.write(null)
            throw deleted
        }
        // The identity the attempt already committed to, in order: link, then declined-link
        // separate identity, then establishment.
        val claimedIdentity = pending.link?.identity
            ?: pending.separateIdentity
            ?: pending.establishment?.identity
        // Once an establishment exists and discovery names a Person, a differing identity is
        // tolerated.
        val establishedDiscovery = preview.person != null && pending.establishment != null
        if (claimedIdentity != null &&
            !establishedDiscovery &&
            preview.identity != claimedIdentity
        ) {
            throw IdentityConflict()
        }
        // Example: renewing p1 with discovery naming p2, or naming no Person, is a conflict. When
        // only an establishment's expectedPerson anchors the attempt, a discovery naming no Person
        // passes.
        val existingPersonId = pending.renewingPersonId ?: pending.person?.id ?: pending.establishment?.existingPerson
        if ((existingPersonId != null && preview.person?.id != existingPersonId) ||
            (knownPersonId != null && preview.person != null && preview.person.id != knownPersonId)
        ) throw IdentityConflict()
        // The preview is stored only after every check passes, so a conflict leaves the attempt
        // unpreviewed.
        val previewed = pending.copy(preview = preview)
        vault.write(previewed)
        return state(previewed)
    }

    suspend fun preview(id: String): ProvisionalSignInState = locked {
        previewLocked(id)
    }

    /** Offers a link when a fresh attempt's discovered Identity is a link
     *  candidate, or when a link is already pending. */
    suspend fun linkOffer(id: String): IdentityLinkOffer? = locked {
        // Returns null for attempts that are already committed elsewhere, and for fresh attempts
        // whose discovery is not a link candidate.
        val pending = pending(id)
        if (pending.establishment != null ||
            pending.renewingPersonId != null ||
            pending.separateIdentity != null ||
            (pending.preview?.linkCandidate != true && pending.link == null)
        ) return@locked null
        if (state(pending).needsAuthentication) throw SignInRequired()
        val identity = pending.link?.identity ?: pending.preview?.identity
            ?: throw ProviderUnavailable()
        IdentityLinkOffer(id, pending.challenge.id, identity)
    }

    // Re-validates an offer against the stored attempt, so a stale offer from an earlier challenge
    // or another attempt is rejected.
    private fun offered(offer: IdentityLinkOffer): PendingIdentity {
        val pending = pending(offer.attemptId)
        // The offer must match the stored challenge id and discovered identity, and no other
        // anchor may be set. The final clause refuses a non-candidate discovery only when no link
        // is pending.
        if (pending.challenge.id != offer.challengeId ||
            pending.establishment != null ||
            pending.renewingPersonId != null ||
            pending.separateIdentity != null ||
            pending.person != null ||
            pending.preview?.identity != offer.identity ||
            !pending.preview.linkCandidate && pending.link == null
        ) throw IdentityConflict()
        if (state(pending).needsAuthentication) throw SignInRequired()
        return pending
    }

    /** Continues the exact pending offer as a separate identity. A link that
     *  has already started must be resolved first. */
    suspend fun declineLink(offer: IdentityLinkOffer): Unit = locked {
        // Setting separateIdentity makes linkOffer return null and offered throw from now on. It
        // also pins the identity that later previews must match.
        val pending = offered(offer)
        if (pending.link != null) {
            throw IllegalStateException("Resolve the pending link first.")
        }
        vault.write(
            pending.copy(separateIdentity = offer.identity, linkChallenge = null)
        )
    }

    /** Opens the second authentication of a link and records its challenge. */
    suspend fun startLink(offer: IdentityLinkOffer): InitialLinkAuthentication = locked {
        val pending = offered(offer)
        // A SignInRequired from the challenge request also flags the attempt as needing
        // authentication.
        val challenge = withLinkAccess(pending) {
            runStartLinkChallenge(pending)
        }
        // The challenge is stored so completeLink can require the exact authentication it started.
        vault.write(pending.copy(linkChallenge = challenge))
        InitialLinkAuthentication(offer, challenge)
    }

    /** Records both proofs as the pending link intent and submits it. A
     *  conflict on a new link restores the attempt as it was before. */
    suspend fun completeLink(
        authentication: InitialLinkAuthentication,
        current: LoginResult,
        additional: LoginResult,
    ): PersonIdentity = locked {
        // Both results must carry only id tokens, not session tokens; additional.accessToken is
        // what identifies the Person to link.
        val pending = offered(authentication.offer)
        if (pending.linkChallenge != authentication.challenge) {
            throw IllegalStateException("This link authentication was replaced.")
        }
        check(
            current.tokens == null && additional.tokens == null &&
                current.idToken.isNotBlank() &&
                additional.idToken.isNotBlank()
        )
        val authorization = pending.tokens?.accessToken
            ?: error("Required value was null.")
        // When a link was already recorded and the cloud reports it done, its result is returned
        // without submitting again.
        pending.link?.let { resolveLink(pending, authorization)?.let { linked -> return@locked linked } }
        // For a repeat attempt, the Person must be the one the recorded intent named.
        val person = api.person(additional.accessToken, pending.link?.personId)
        if (pending.link != null && person.id != pending.link.personId) {
            throw IdentityConflict()
        }
        val intent = InitialLinkIntent(
            authentication.offer.identity,
            person.id,
            authentication.challenge,
            current.idToken,
            additional.idToken
        )
        // The intent is stored before submission, so a failure after the cloud accepts it can be
        // resolved with resumeLink.
        val journey = pending.copy(link = intent)
        vault.write(journey)
        try {
            submitLink(journey, authorization)
        } catch (conflict: IdentityConflict) {
            // Only a fresh link is rolled back; an intent recorded earlier stays for resumeLink.
            if (pending.link == null) vault.write(pending)
            throw conflict
        }
    }

    /** Resolves a pending link, submitting it again only when the cloud does
     *  not already report it. */
    suspend fun resumeLink(id: String): PersonIdentity = locked {
        // With no link pending, an already linked Person is returned, so a repeated call after
        // success still succeeds.
        val pending = pending(id)
        val intent = pending.link ?: return@locked pending.person
            ?: throw IllegalStateException("There is no pending link.")
        if (pending.authenticationRequired) throw SignInRequired()
        if (pending.preview?.identity != intent.identity) throw IdentityConflict()
        // Unlike completeLink, this path also requires the session tokens to be unexpired.
        val authorization = pending.tokens?.takeIf { now() < it.expiresAt }?.accessToken
            ?: throw SignInRequired()
        resolveLink(pending, authorization)?.let { return@locked it }
        submitLink(pending, authorization)
    }

    /** The linked Person when the cloud already has the link, or null when it
     *  answers with a conflict. */
    private suspend fun resolveLink(
        pending: PendingIdentity,
        authorization: String,
    ): PersonIdentity? {
        // A conflict from the lookup means the link is not yet in place. Any other failure
        // propagates.
        val intent = pending.link ?: error("Required value was null.")
        return try {
            withLinkAccess(pending) { api.person(authorization, intent.personId) }
        } catch (conflict: IdentityConflict) {
            null
        }?.let { linked(pending, it) }
    }

    private suspend fun submitLink(
        pending: PendingIdentity,
        authorization: String,
    ): PersonIdentity {
        val intent = pending.link ?: error("Required value was null.")
        // Example: a link challenge of 100..400 gives SignInRequired at now = 400. This check is
        // independent of the sign-in challenge.
        val nowSeconds = now()
        if (nowSeconds < intent.challenge.createdAt ||
            nowSeconds >= intent.challenge.expiresAt
        ) throw SignInRequired()
        val person = withLinkAccess(pending) {
            runSubmitLink(authorization, intent)
        }
        return linked(pending, person)
    }

    /** On [SignInRequired], flags the attempt as needing authentication when
     *  it is still the same attempt with the same credentials, then rethrows. */
    private suspend fun <T> withLinkAccess(
        pending: PendingIdentity,
        block: suspend () -> T,
    ): T = try {
        block()
    } catch (required: SignInRequired) {
        // The flag is written only if the vault still holds the same attempt, challenge and access
        // token. A restarted or replaced attempt is not marked by a late failure.
        val current = vault.read()
        if (current?.id == pending.id &&
            current.challenge.id == pending.challenge.id &&
            current.tokens?.accessToken == pending.tokens?.accessToken
        ) vault.write(current.copy(authenticationRequired = true))
        throw required
    }

    // Finalises a link: the confirmed Person becomes both preview and person, so verifiedTokens
    // accepts it. The link intent and challenge are cleared.
    private fun linked(pending: PendingIdentity, person: PersonIdentity): PersonIdentity {
        val intent = pending.link ?: error("Required value was null.")
        if (person.id != intent.personId) throw ProviderUnavailable()
        vault.write(
            pending.copy(
                preview = IdentityDiscovery(person, false, intent.identity),
                person = person,
                linkChallenge = null,
                link = null
            )
        )
        return person
    }

    /** The access token of a previewed attempt whose discovery names
     *  [personId], while it is neither renewing, establishing nor linking. */
    suspend fun previewAccessToken(id: String, personId: String): String = locked {
        // Every refusal here surfaces as SignInRequired.
        val pending = pending(id)
        if (pending.renewingPersonId != null ||
            state(pending).needsAuthentication ||
            pending.establishment != null ||
            pending.link != null ||
            pending.preview?.person?.id != personId
        ) throw SignInRequired()
        pending.tokens?.accessToken ?: error("Required value was null.")
    }

    suspend fun cancel(id: String, beforeErasing: suspend () -> Unit = {}) = locked {
        // beforeErasing runs under the lock before the erase. If it throws, the attempt is kept.
        val pending = pending(id)
        if (pending.link != null) {
            throw IllegalStateException("Resolve the pending link before cancelling.")
        }
        // A started establishment can only be erased when it was rejected
        // before any Person resolved.
        if (pending.establishment != null && !(pending.rejected && pending.person == null)) {
            throw IllegalStateException(
                "This connection has already proceeded; resume it with the same Person."
            )
        }
        beforeErasing()
        vault.write(null)
    }

    /** Establishes the previewed Identity for [localPersonId]. When given,
     *  [expected] must name the Person and Identity the attempt still holds. */
    suspend fun establish(
        attemptId: String,
        localPersonId: String,
        acknowledgeSeparate: Boolean,
        expected: IdentityDiscovery? = null,
    ): PersonIdentity = locked {
        runEstablish(localPersonId, attemptId, acknowledgeSeparate, expected)
    }

    // Records the establishment with rejected = true only the first time. Either way the call ends
    // by throwing IdentityConflict.
    internal fun rejectFirstResponse(
        pending: PendingIdentity,
        establishment: IdentityEstablishment,
    ): Nothing {
        if (pending.establishment == null) {
            vault.write(pending.copy(establishment = establishment, rejected = true))
        }
        throw IdentityConflict()
    }

    // A Person other than expectedPerson routes to rejectFirstResponse and never returns. A match
    // stores that Person as both preview and person.
    internal fun established(
        pending: PendingIdentity,
        establishment: IdentityEstablishment,
        person: PersonIdentity,
    ): PersonIdentity {
        if (person.id != establishment.expectedPerson) {
            rejectFirstResponse(pending, establishment)
        }
        vault.write(
            pending.copy(
                preview = IdentityDiscovery(person, false),
                establishment = establishment,
                person = person
            )
        )
        return person
    }

    // Requires a resolved Person that the preview confirms. Token expiry is left to each caller.
    private fun verifiedTokens(pending: PendingIdentity): TokenSet {
        if (pending.rejected) throw SignInRequired()
        val person = pending.person ?: throw SignInRequired()
        if (pending.preview?.person?.id != person.id) throw SignInRequired()
        return pending.tokens ?: throw SignInRequired()
    }

    /** Hands the renewal's credentials to [session] once the preview confirms
     *  the renewing Person, then clears the attempt. */
    suspend fun renewSession(id: String, session: CloudSession) = locked {
        val pending = pending(id)
        val personId = pending.renewingPersonId
            ?: throw IllegalStateException("This is not an existing session renewal.")
        check(pending.establishment == null && !pending.rejected)
        // Previews now if no preview was stored. The local snapshot keeps the original tokens,
        // which previewLocked does not replace.
        if ((pending.preview ?: previewLocked(id).preview)?.person?.id != personId) {
            throw IdentityConflict()
        }
        val tokens = pending.tokens ?: error("Required value was null.")
        // The vault is cleared only after the session accepts the credentials, so a failure here
        // keeps the attempt.
        session.reauthenticated(personId, tokens, pending.challenge.id)
        vault.write(null)
    }

    suspend fun accessToken(id: String): String = locked {
        val tokens = verifiedTokens(pending(id))
        if (now() >= tokens.expiresAt) throw SignInRequired()
        tokens.accessToken
    }

    // Expired tokens are still handed over when the session already reports an attachment for this
    // Person and attempt id.
    suspend fun attach(id: String, session: CloudSession) = locked {
        val pending = pending(id)
        val tokens = verifiedTokens(pending)
        val personId = pending.person?.id ?: error("Required value was null.")
        if (now() >= tokens.expiresAt &&
            !session.hasAttachment(personId, id)
        ) throw SignInRequired()
        session.attach(personId, tokens, id)
        // The attempt is erased only after attach returns.
        vault.write(null)
    }
}
