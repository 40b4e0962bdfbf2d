/*
 * Runs browser sign-in and refresh-token renewal through the Auth0 Android SDK. Both login entry
 * points lead into one private method. That method builds the web-auth request with a forced fresh
 * login, an optional email hint and a scope that asks for offline access only when a refresh token
 * is wanted. Its result maps to a LoginResult, which carries a TokenSet only in that case. renew
 * exchanges a refresh token through the authentication client and sorts SDK errors into
 * sign-in-required or provider-unavailable.
 */
package com.norsarix.identity

import android.app.Activity
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.request.NetworkingClient

class Auth0Android(
    private val configuration: IdentityConfiguration,
    private val auth0: Auth0,
) : RefreshProvider, BrowserAuthentication {
    private val authentication = AuthenticationAPIClient(auth0)

    constructor(configuration: IdentityConfiguration) : this(
        configuration = configuration,
        auth0 = Auth0(configuration.clientId, configuration.domain),
    )

    internal constructor(
        configuration: IdentityConfiguration,
        networkingClient: NetworkingClient,
    ) : this(
        configuration = configuration,
        auth0 = Auth0(configuration.clientId, configuration.domain).also {
            // The networking client is set on this instance before the primary constructor builds
            // the authentication client from it.
            it.networkingClient = networkingClient
        },
    )

    override suspend fun login(
        activity: Activity,
        method: SignInMethod,
        nonce: String,
        requestRefresh: Boolean,
    ): LoginResult {
        return browserLogin(activity, method, nonce, requestRefresh, emailHint = null)
    }

    override suspend fun loginWithEmail(
        activity: Activity,
        email: String,
        nonce: String,
        requestRefresh: Boolean,
    ): LoginResult {
        // A blank email throws IllegalArgumentException before any browser is launched.
        require(email.isNotBlank())
        return browserLogin(activity, SignInMethod.EmailOtp, nonce, requestRefresh, emailHint = email)
    }

    private suspend fun browserLogin(
        activity: Activity,
        method: SignInMethod,
        nonce: String,
        requestRefresh: Boolean,
        emailHint: String?,
    ): LoginResult {
        // A nonce shorter than 32 characters throws IllegalArgumentException.
        require(nonce.length >= 32)
        val request = Auth0BrowserRequest(emailHint = emailHint)
        val parameters = Auth0RequestCodec.parameters(request)
        // withMaxAge(0) together with prompt=login from the codec asks for a fresh authentication.
        // offline_access is added to the scope only when requestRefresh is true.
        val credentials = WebAuthProvider.login(auth0)
            .withScheme("https")
            .withAudience(configuration.audience)
            .withConnection(method.connection)
            .withNonce(nonce)
            .withMaxAge(0)
            .withParameters(parameters)
            .withScope(if (requestRefresh) "openid profile email offline_access" else "openid profile email")
            .await(activity)
        return LoginResult(
            idToken = credentials.idToken,
            accessToken = credentials.accessToken,
            tokens = if (requestRefresh) TokenSet(
                accessToken = credentials.accessToken,
                refreshToken = credentials.refreshToken
                    ?: error("Configure refresh rotation and offline access."),
                expiresAt = credentials.expiresAt.time / 1000,
            ) else null,
        )
    }

    @Throws(ProviderUnavailable::class, SignInRequired::class)
    override suspend fun renew(refreshToken: String): TokenSet {
        val credentials = try {
            authentication.renewAuth(refreshToken).await()
        } catch (exception: AuthenticationException) {
            // These three codes mean the user must sign in again. Every other SDK failure is
            // reported as ProviderUnavailable.
            if (exception.getCode() in setOf("invalid_grant", "invalid_refresh_token", "access_denied")) {
                throw SignInRequired()
            }
            throw ProviderUnavailable()
        }
        return TokenSet(
            accessToken = credentials.accessToken,
            refreshToken = credentials.refreshToken ?: throw SignInRequired(),
            expiresAt = credentials.expiresAt.time / 1000,
        )
    }
}
