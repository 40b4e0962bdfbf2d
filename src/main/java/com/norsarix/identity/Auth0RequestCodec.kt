/*
 * Builds extra authorize parameters: always prompt=login, plus login_hint when an email hint
 * exists.
 */
package com.norsarix.identity

internal object Auth0RequestCodec {
    fun parameters(request: Auth0BrowserRequest): Map<String, String> = buildMap {
        put("prompt", "login")
        request.emailHint?.let { put("login_hint", it) }
    }
}
