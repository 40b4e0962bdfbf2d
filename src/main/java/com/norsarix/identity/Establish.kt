/*
 * Turns a reviewed pending identity into an established Person. The caller's choice is captured in
 * the vault before the establish API is called, and later attempts must resume that same choice.
 * An optional expected discovery must agree with the request, or IdentityConflict is thrown.
 */
package com.norsarix.identity

internal suspend fun ProvisionalSignIn.runEstablish(
    localPersonId: String,
    id: String,
    acknowledgeSeparate: Boolean,
    expectedDiscovery: IdentityDiscovery?
): PersonIdentity {
    require(localPersonId.matches(Regex("[0-9a-f]{32}")))
    val saved = pending(id); check(saved.link == null) { "Resolve the pending link before establishing a Person." }
    check(saved.renewingPersonId == null) { "Renew the existing Person's session." }
    if (saved.rejected) throw IdentityConflict()
    val preview = saved.preview ?: error("Authenticate and review this identity first.")
    if (acknowledgeSeparate && preview.person == null && preview.identity == null) throw ProviderUnavailable()
    // The first call builds the request from the preview; later calls reuse the stored one, and
    // the check below rejects changed arguments.
    val request = saved.establishment ?: IdentityEstablishment(
        localPersonId,
        acknowledgeSeparate,
        preview.person?.id,
        preview.identity
    )
    check(request.localPersonId == localPersonId && request.acknowledgeSeparate == acknowledgeSeparate) {
        "Resume the captured identity choice."
    }
    // The expected person is the discovered Person's id, or localPersonId when discovery found
    // none.
    if (expectedDiscovery != null && (
            request.existingPerson != expectedDiscovery.person?.id ||
                request.expectedPerson != (expectedDiscovery.person?.id ?: localPersonId) ||
                expectedDiscovery.person == null && expectedDiscovery.identity != null &&
                request.identity != expectedDiscovery.identity
            )
    ) {
        throw IdentityConflict()
    }
    if (preview.linkCandidate && !acknowledgeSeparate) throw IdentityConflict()
    // An already established Person is returned only while it still matches the preview.
    saved.person?.let {
        if (preview.person?.id != it.id) throw SignInRequired()
        return it
    }
    // Tokens count only while now() is strictly before expiresAt.
    val token = saved.tokens?.takeIf { now().toLong() < it.expiresAt }?.accessToken
        ?: throw SignInRequired()
    // A stored request means an earlier attempt may have succeeded, so the expected Person is
    // looked up first; a conflict there counts as not found.
    if (saved.establishment != null) {
        val resolved = try {
            api.person(token, request.expectedPerson)
        } catch (conflict: IdentityConflict) {
            null
        }
        if (resolved != null) return established(saved, request, resolved)
        if (request.existingPerson != null) throw IdentityConflict()
    } else vault.write(saved.copy(establishment = request))
    val person = try {
        api.establish(
            token,
            saved.challenge,
            checkNotNull(saved.proof),
            acknowledgeSeparate,
            request.expectedPerson
        )
    } catch (conflict: IdentityConflict) {
        // A conflict is passed to rejectFirstResponse along with the saved record and request.
        rejectFirstResponse(saved, request)
    }
    return established(saved, request, person)
}
