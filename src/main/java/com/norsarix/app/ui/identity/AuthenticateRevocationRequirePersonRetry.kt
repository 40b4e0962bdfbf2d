/*
 * Suspends while requirePerson runs for the given person, then returns.
 */
package com.norsarix.app.ui.identity

internal suspend fun IdentitySettingsViewModel.authenticateRevocationRequirePersonRetry(person: String) {
    requirePerson(person)
}
