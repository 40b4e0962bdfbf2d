/*
 * Suspending contract that trades a refresh token for a new TokenSet.
 */
package com.norsarix.identity

interface RefreshProvider {
    @Throws(ProviderUnavailable::class, SignInRequired::class)
    suspend fun renew(refreshToken: String): TokenSet
}
