/*
 * Passes the person straight to requirePerson, suspending until that call returns.
 */
package com.norsarix.app.ui.identity

internal suspend fun IdentitySettingsViewModel.authenticateRequirePersonRetry(person: String) {
    requirePerson(person)
}
