/*
 * Builds the client's identity services from the built-in endpoints. Whether an identity
 * configuration exists is fixed at construction and decides whether hostedApi exists. The Auth0
 * provider is lazy, so an unconfigured build can still create the session, pending sign-in and
 * deletion request. It fails only when authentication, api or a token renewal is first used. The
 * pending sign-in and deletion request receive hostedApi, which is null when unconfigured.
 */
package com.norsarix.app.identity

import android.content.Context
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.util.ServiceEndpoints
import com.norsarix.identity.Auth0Android
import com.norsarix.identity.BrowserAuthentication
import com.norsarix.identity.CloudSession
import com.norsarix.identity.EncryptedCredentialVault
import com.norsarix.identity.EncryptedPersonDeletionVault
import com.norsarix.identity.IdentityApi
import com.norsarix.identity.PendingIdentityVault
import com.norsarix.identity.PersonDeletionRequest
import com.norsarix.identity.ProvisionalSignIn
import com.norsarix.identity.RefreshProvider
import com.norsarix.identity.TokenSet
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The Client's cloud identity, built from the endpoints setting. Without an identity
 * configuration the session and pending sign-in stay local, and api and authentication throw.
 */
@Singleton
class CloudIdentity @Inject constructor(
    @ApplicationContext context: Context,
    telemetry: ClientTelemetry,
) {
    private val endpoints = ServiceEndpoints.builtIn

    val configured: Boolean = endpoints.identity != null

    /**
     * The first access throws IllegalStateException when identity.configuration is absent; it is
     * never built otherwise.
     */
    private val provider by lazy {
        val configuration = checkNotNull(endpoints.identity) { "Cloud identity is not configured for this build." }
        Auth0Android(configuration, Auth0Diagnostics(telemetry))
    }

    /**
     * Created eagerly only when configured; api and the two services below share this one
     * instance.
     */
    private val hostedApi = if (configured) IdentityApi(endpoints.apiOrigin, telemetry.httpClient(20)) else null

    val api: IdentityApi
        get() = checkNotNull(hostedApi) { "Cloud identity is not configured for this build." }

    val authentication: BrowserAuthentication
        get() = provider

    val session = CloudSession(
        EncryptedCredentialVault(context),
        object : RefreshProvider {
            // Resolves the provider only when a renewal runs, so creating the session never
            // requires a configuration.
            override suspend fun renew(refreshToken: String): TokenSet = provider.renew(refreshToken)
        },
    )

    val pendingSignIn = ProvisionalSignIn(PendingIdentityVault(context), hostedApi)

    val deletionRequest = PersonDeletionRequest(hostedApi, EncryptedPersonDeletionVault(context))
}
