/*
 * Carries the State that requireReady got when it was not Ready.
 */
package com.norsarix.app.identity

internal class LocalDataResetException(
    val state: LocalDataStartup.State,
) : LocalDataStartupException("Local app data reset is unfinished.")
