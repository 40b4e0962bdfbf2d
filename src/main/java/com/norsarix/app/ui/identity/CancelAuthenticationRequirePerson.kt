/*
 * Calls requirePerson with the given person and suspends until it completes.
 */
package com.norsarix.app.ui.identity

internal suspend fun IdentitySettingsViewModel.cancelAuthenticationRequirePerson(person: String) {
    requirePerson(person)
}
