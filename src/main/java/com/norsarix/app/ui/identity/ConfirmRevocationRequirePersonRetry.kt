/*
 * Suspends on requirePerson for the given person; it adds no other step.
 */
package com.norsarix.app.ui.identity

internal suspend fun IdentitySettingsViewModel.confirmRevocationRequirePersonRetry(person: String) {
    requirePerson(person)
}
