/*
 * Forwards the given person to requirePerson, suspending until it finishes.
 */
package com.norsarix.app.ui.identity

internal suspend fun IdentitySettingsViewModel.confirmRevocationRequirePerson(person: String) {
    requirePerson(person)
}
