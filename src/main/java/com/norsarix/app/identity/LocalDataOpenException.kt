/*
 * Wraps any exception from prepare, keeping it as the cause.
 */
package com.norsarix.app.identity

internal class LocalDataOpenException(cause: Exception) :
    LocalDataStartupException("Local app data could not be opened.", cause)
