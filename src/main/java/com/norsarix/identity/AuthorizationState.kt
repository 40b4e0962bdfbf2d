/*
 * Serializable set of authorization states; the values here carry no logic of their own.
 */
package com.norsarix.identity

import kotlinx.serialization.Serializable

@Serializable
enum class AuthorizationState {
    LocalOnly,
    Available,
    RefreshRequired,
    SignInRequired,
    ProviderUnavailable,
    RevocationPending,
    FreshSignInRequired,
    PersonDeleted
}
