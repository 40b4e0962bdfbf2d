/*
 * Forwards the person to requirePerson as a suspending call, with no other work.
 */
package com.norsarix.app.ui.identity

internal suspend fun IdentitySettingsViewModel.authenticateRevocationRequirePerson(person: String) {
    requirePerson(person)
}
