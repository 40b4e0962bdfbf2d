package com.norsarix.identity

/**
 * The identity provider's application: its client id, tenant domain and API audience.
 */
data class IdentityConfiguration(
    val clientId: String,
    val domain: String,
    val audience: String,
)
