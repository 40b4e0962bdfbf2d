/*
 * Accepts only identifiers of exactly 32 lowercase hex characters and raises ProviderUnavailable
 * for anything else.
 */
package com.norsarix.identity.http

import com.norsarix.identity.ProviderUnavailable

internal fun validIdentifier(value: String): Boolean = Regex("[0-9a-f]{32}").matches(value)

internal fun responseId(value: String): String =
    value.takeIf(::validIdentifier) ?: throw ProviderUnavailable()
