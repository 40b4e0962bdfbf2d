/*
 * Sealed parent of startup failures, and its cause is optional.
 */
package com.norsarix.app.identity

internal sealed class LocalDataStartupException(
    message: String,
    cause: Exception? = null,
) : RuntimeException(message, cause)
