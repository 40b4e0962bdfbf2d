/*
 * Keeps one stored session in the vault and derives an AuthorizationState from its phase, token
 * expiry and time since last renewal. Every public method runs through locked, which switches to
 * the IO dispatcher, holds one mutex and gives the block a fresh Operation. That Operation records
 * the session last read or written and, in a finally step, publishes the derived state to
 * authorizationState. tokenFor stores a claim phase before calling the provider, which keeps later
 * calls from renewing with the same refresh token. Sign-out runs beginRevocation, then
 * revocationConfirmed or revocationNotStarted, and deletion runs personDeleted, then
 * clearDeletedPerson.
 */
package com.norsarix.identity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sole owner of session validity and serial use of rotating refresh credentials. The
 * local vault is the single source of truth; a presently valid Access Token continues if
 * an opportunistic renewal cannot reach the Provider or is refused by it, while
 * an expired one stays rejected.
 */
class CloudSession(
    private val vault: CredentialVault,
    internal val provider: RefreshProvider,
    internal val now: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    /** Serializes every credential-read/write sequence through one Operation. */
    private val mutex = Mutex()
    // Stays null until the first Operation that touches the vault publishes. After that it holds
    // state(saved) as computed when that Operation ended.
    private val observedState = MutableStateFlow<AuthorizationState?>(null)

    val authorizationState: StateFlow<AuthorizationState?> = observedState.asStateFlow()

    inner class Operation internal constructor() {
        // Stays false when a block returns before touching the vault, as tokenFor does for Idle
        // and LocalWork, so publish leaves the flow unchanged.
        private var observed = false
        private var saved: StoredSession? = null

        fun read(): StoredSession? = vault.read().also {
            observed = true
            saved = it
        }

        // The vault is written first, so if that write throws, saved keeps the earlier value and
        // publish reports what was last read.
        fun write(value: StoredSession) {
            vault.write(value)
            observed = true
            saved = value
        }

        // Writing null makes publish report LocalOnly.
        fun clear() {
            vault.write(null)
            observed = true
            saved = null
        }

        fun publish() {
            // state(saved) calls now() here, so the published value reflects the time at the end
            // of the Operation.
            if (observed) observedState.value = state(saved)
        }
    }

    private suspend fun <T> locked(block: suspend Operation.() -> T): T = withContext(Dispatchers.IO) {
        // publish runs in finally, so a block that throws after reading still updates the flow,
        // and it does so before the mutex is released, which keeps publications in Operation
        // order.
        mutex.withLock { val operation = Operation(); try { operation.block() } finally { operation.publish() } }
    }

    /** Runs a local-only action while no cloud session exists. */
    suspend fun <T> withLocalOnly(action: suspend () -> T): T = locked {
        // This read also publishes LocalOnly when it passes.
        check(read() == null) { "This Client has a cloud session." }
        action()
    }

    /** Runs only inside one durable Person attachment. */
    suspend fun <T> withPersonAttachment(personId: String, attachmentId: String, action: () -> T): T = locked {
        val session = read() ?: throw SignInRequired()
        if (session.personId != personId || session.attachmentId != attachmentId) throw SignInRequired()
        // RevocationPending and FreshSignInRequired sessions still pass, and action runs while the
        // mutex is held.
        if (session.phase == AuthorizationState.PersonDeleted) throw PersonDeleted(personId)
        action()
    }

    // Example: with lastRenewal 1,000 and an expired token, now 7,777,000 gives 7,776,000 seconds
    // (90 days) and SignInRequired, while one second earlier with phase Available gives
    // RefreshRequired. An unexpired token gives Available even if the phase is SignInRequired or
    // ProviderUnavailable.
    private fun state(saved: StoredSession?): AuthorizationState {
        if (saved == null) return AuthorizationState.LocalOnly
        if (saved.phase in setOf(
            AuthorizationState.PersonDeleted,
            AuthorizationState.RevocationPending,
            AuthorizationState.FreshSignInRequired,
        )) return saved.phase
        val expiredAt = now() - saved.lastRenewal
        if (now() >= saved.tokens.expiresAt &&
            (saved.phase == AuthorizationState.SignInRequired || expiredAt >= 90L * 86_400L)
        ) return AuthorizationState.SignInRequired
        if (now() < saved.tokens.expiresAt) return AuthorizationState.Available
        return if (saved.phase == AuthorizationState.ProviderUnavailable) saved.phase else AuthorizationState.RefreshRequired
    }

    suspend fun state(expectedPerson: String? = null): AuthorizationState = locked {
        val saved = read()
        // With an expected Person and no stored session, this also throws.
        if (expectedPerson != null && saved?.personId != expectedPerson) throw SignInRequired()
        state(saved)
    }

    // Example: at now 1,000, expiresAt 87,400 passes and 87,401 fails, because the token must
    // expire within 86,400 seconds. Failure throws IllegalStateException.
    private fun checkCredentials(personId: String, tokens: TokenSet) = check(
        personId.isNotBlank() && tokens.accessToken.isNotBlank() &&
            tokens.refreshToken.isNotBlank() && tokens.expiresAt > now() &&
            tokens.expiresAt - now() <= 24L * 60L * 60L
    )

    suspend fun authenticated(personId: String, tokens: TokenSet) = locked {
        val saved = read()
        checkCredentials(personId, tokens)
        check(saved?.phase !in setOf(AuthorizationState.PersonDeleted, AuthorizationState.RevocationPending))
        // A missing session or one without a personId passes.
        check(saved?.personId == null || saved.personId == personId) {
            "Resolve the existing Person before switching identity."
        }
        // Builds a fresh session stamped with now(), but carries over the existing attachment and
        // authentication ids.
        write(StoredSession(
            personId, tokens, now(),
            attachmentId = saved?.attachmentId,
            authenticationId = saved?.authenticationId,
        ))
    }

    internal suspend fun reauthenticated(
        personId: String,
        tokens: TokenSet,
        authenticationId: String,
    ) = locked {
        // Accepts exactly 32 lowercase hex characters.
        require(Regex("[0-9a-f]{32}").matches(authenticationId))
        val saved = read() ?: throw SignInRequired()
        if (saved.personId != personId) throw SignInRequired()
        when (saved.phase) {
            AuthorizationState.PersonDeleted -> throw PersonDeleted()
            AuthorizationState.RevocationPending -> throw SignInRequired()
            else -> Unit
        }
        // Replaying the same authentication leaves the session unchanged.
        if (saved.authenticationId == authenticationId) return@locked
        // This separates expired tokens, which raise SignInRequired, from the other credential
        // failures, which checkCredentials reports as IllegalStateException.
        if (now() >= tokens.expiresAt) throw SignInRequired()
        checkCredentials(personId, tokens)
        // Any earlier phase, including FreshSignInRequired and ProviderUnavailable, becomes
        // Available, and any pending revocation id is dropped.
        write(
            saved.copy(
                tokens = tokens,
                lastRenewal = now(),
                phase = AuthorizationState.Available,
                revocationId = null,
                authenticationId = authenticationId,
            )
        )
    }

    suspend fun attach(personId: String, tokens: TokenSet, attachmentId: String) = locked {
        require(Regex("[0-9a-f]{32}").matches(attachmentId))
        val saved = read()
        // A matching existing attachment returns without storing the tokens passed in.
        if (saved != null) {
            check(saved.personId == personId && saved.attachmentId == attachmentId) {
                "Another identity attachment is already active."
            }
            check(saved.phase !in setOf(AuthorizationState.PersonDeleted, AuthorizationState.RevocationPending))
            return@locked
        }
        checkCredentials(personId, tokens)
        write(StoredSession(personId, tokens, now(), attachmentId = attachmentId))
    }

    suspend fun hasAttachment(personId: String, attachmentId: String) = locked {
        read()?.let { it.personId == personId && it.attachmentId == attachmentId } == true
    }

    suspend fun tokenFor(use: CloudUse, expectedPerson: String? = null): String? = locked {
        // Returns before reading the vault, so nothing is published.
        if (use == CloudUse.Idle || use == CloudUse.LocalWork) return@locked null
        val saved = read() ?: throw SignInRequired()
        if (expectedPerson != null && saved.personId != expectedPerson) throw SignInRequired()
        when (state(saved)) {
            // Renews opportunistically only while the phase is still Available and at least one
            // second has passed since lastRenewal. Otherwise the current token is returned
            // unchanged.
            AuthorizationState.Available -> if (now() > saved.lastRenewal &&
                saved.phase == AuthorizationState.Available) Unit else return@locked saved.tokens.accessToken
            AuthorizationState.PersonDeleted -> throw PersonDeleted()
            AuthorizationState.ProviderUnavailable -> throw ProviderUnavailable()
            AuthorizationState.RefreshRequired -> Unit
            else -> throw SignInRequired()
        }
        // Claim this use of the rotating refresh credential within the serial Operation.
        write(saved.copy(phase = AuthorizationState.SignInRequired, revocationId = null))
        val tokens = try {
            provider.renew(saved.tokens.refreshToken)
        } catch (interrupted: ProviderUnavailable) {
            // While the old token is still valid, later calls return it without retrying, because
            // the phase is no longer Available. After expiry, state yields ProviderUnavailable and
            // this call throws, or SignInRequired once 90 days have passed since lastRenewal.
            write(saved.copy(phase = AuthorizationState.ProviderUnavailable, revocationId = null))
            if (now() >= saved.tokens.expiresAt) throw interrupted
            return@locked saved.tokens.accessToken
        } catch (refused: SignInRequired) {
            // Nothing is written here, so the claim phase SignInRequired remains.
            if (now() >= saved.tokens.expiresAt) throw refused
            return@locked saved.tokens.accessToken
        }
        // Accept only a fully replaced credential set.
        if (tokens.refreshToken == saved.tokens.refreshToken || tokens.accessToken.isBlank() ||
            tokens.refreshToken.isBlank() || tokens.expiresAt <= now() ||
            tokens.expiresAt - now() > 24L * 60L * 60L
        ) throw IllegalStateException("Invalid rotating credential response; fresh sign-in required.")
        // A response rejected above leaves the claim phase stored, just like a refusal does.
        write(saved.copy(
            tokens = tokens, lastRenewal = now(), phase = AuthorizationState.Available, revocationId = null
        ))
        tokens.accessToken
    }

    /** Starts Sign-out Current Client Revocation before the outcome is exchanged remotely. */
    suspend fun beginRevocation(id: String, expectedPerson: String? = null) = locked {
        val saved = read() ?: throw SignInRequired()
        if (expectedPerson != null && saved.personId != expectedPerson) throw SignInRequired()
        if (saved.phase == AuthorizationState.PersonDeleted) throw PersonDeleted()
        // A second, different id is refused while one is recorded. Once revocationNotStarted
        // clears the id, a new one is accepted.
        check(saved.revocationId == null || saved.revocationId == id)
        // An already confirmed revocation with the same id is left alone. Repeating it while still
        // pending rewrites the same values.
        if (saved.phase == AuthorizationState.FreshSignInRequired && saved.revocationId == id) return@locked
        write(saved.copy(phase = AuthorizationState.RevocationPending, revocationId = id))
    }

    /**
     * Retains the exact Authorization Outcome required for sign-out; a later Client
     * instance must then require fresh cloud sign-in.
     */
    suspend fun revocationConfirmed(id: String, expectedPerson: String? = null) = locked {
        val saved = read() ?: error("Required value was null.")
        if (expectedPerson != null && saved.personId != expectedPerson) throw SignInRequired()
        if (saved.phase == AuthorizationState.PersonDeleted) throw PersonDeleted()
        // Confirming the same id again passes and keeps FreshSignInRequired.
        check(
            saved.revocationId == id && saved.phase in setOf(
                AuthorizationState.RevocationPending,
                AuthorizationState.FreshSignInRequired,
            )
        )
        write(saved.copy(
            phase = AuthorizationState.FreshSignInRequired,
            revocationId = id,
        ))
    }

    suspend fun personDeleted(expectedPerson: String? = null) = locked {
        val saved = read()
        // A mismatch, including a missing session, returns silently. With no expected Person and
        // no session, the error below is thrown.
        if (expectedPerson != null && saved?.personId != expectedPerson) return@locked
        // Blanks the tokens with expiresAt 0 and clears every id, keeping only the personId and
        // the PersonDeleted phase.
        write(
            (saved ?: error("Required value was null.")).copy(
            tokens = TokenSet("", "", 0),
            lastRenewal = 0,
            phase = AuthorizationState.PersonDeleted,
            revocationId = null,
            attachmentId = null,
            authenticationId = null,
        )
        )
    }

    suspend fun clearDeletedPerson(expectedPerson: String) = locked {
        val saved = read() ?: return@locked
        if (saved.personId != expectedPerson) return@locked
        // Only a session already marked PersonDeleted is removed, and that publishes LocalOnly.
        check(saved.phase == AuthorizationState.PersonDeleted) {
            "Confirm Person deletion before clearing the session."
        }
        clear()
    }

    /**
     * Clears the retained session of the expected Person unless its deletion still awaits cleanup.
     * Its mandatory Operation boundary serializes this with every credential use.
     */
    suspend fun clearForSignOut(expectedPerson: String) = locked {
        val saved = read() ?: return@locked
        if (saved.personId != expectedPerson) return@locked
        // A PersonDeleted session must go through clearDeletedPerson instead.
        check(saved.phase != AuthorizationState.PersonDeleted) { "Finish Person deletion cleanup first." }
        clear()
    }

    suspend fun personId(): String? = locked { read()?.personId }

    /**
     * Treats a rejected Access Token that is still the current one as requiring fresh
     * sign-in, unless the session is already deleted, revoking or awaiting fresh sign-in.
     */
    suspend fun accessRejected(
        rejectedToken: String,
        expectedPerson: String? = null,
        isCurrent: () -> Boolean = { true },
    ) = locked {
        val saved = read() ?: return@locked
        if (expectedPerson != null && saved.personId != expectedPerson) return@locked
        // isCurrent is evaluated under the mutex, and only after the Person matches.
        if (!isCurrent()) return@locked
        // A token that no longer matches the stored one, for example after a rotation, changes
        // nothing.
        if (saved.tokens.accessToken == rejectedToken && saved.phase !in setOf(
                AuthorizationState.PersonDeleted,
                AuthorizationState.RevocationPending,
                AuthorizationState.FreshSignInRequired,
            )
        ) {
            write(saved.copy(phase = AuthorizationState.FreshSignInRequired, revocationId = null))
        }
    }

    suspend fun pendingRevocation(expectedPerson: String? = null): String? = locked {
        val saved = read()
        if (expectedPerson != null && saved?.personId != expectedPerson) throw SignInRequired()
        // After confirmation the id is still returned, but after revocationNotStarted it is null.
        saved?.revocationId
    }

    /** A non-expired credential retained only to submit an already-started Revocation. */
    suspend fun tokenForRevocation(expectedPerson: String? = null): String? = locked {
        val session = read() ?: throw SignInRequired()
        if (expectedPerson != null && session.personId != expectedPerson) throw SignInRequired()
        if (session.phase == AuthorizationState.PersonDeleted) throw PersonDeleted()
        // Other phases are not checked, so this still works in RevocationPending and
        // FreshSignInRequired.
        if (now() >= session.tokens.expiresAt) throw SignInRequired()
        session.tokens.accessToken
    }

    /** Conservatively requires fresh sign-in without claiming that Sign out ended it. */
    suspend fun revocationNotStarted(id: String, expectedPerson: String? = null) = locked {
        val saved = read() ?: error("Required value was null.")
        if (expectedPerson != null && saved.personId != expectedPerson) throw SignInRequired()
        if (saved.phase == AuthorizationState.PersonDeleted) throw PersonDeleted()
        check(saved.revocationId == id && saved.phase == AuthorizationState.RevocationPending)
        // Clearing the id lets a later beginRevocation start with a new one.
        write(saved.copy(phase = AuthorizationState.FreshSignInRequired, revocationId = null))
    }
}
