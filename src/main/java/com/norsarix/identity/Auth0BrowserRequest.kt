/*
 * Carries the optional email hint for one browser sign-in.
 */
package com.norsarix.identity

internal data class Auth0BrowserRequest(val emailHint: String?)
