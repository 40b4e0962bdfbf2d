/*
 * Suspends on requirePerson with the given person and returns nothing else.
 */
package com.norsarix.app.ui.identity

internal suspend fun IdentitySettingsViewModel.authenticateRequirePerson(person: String) {
    requirePerson(person)
}
