/*
 * Passes the person to the view model's requirePerson and suspends until it returns.
 */
package com.norsarix.app.ui.identity

private suspend fun unlinkIdentityRequirePerson(model: IdentitySettingsViewModel, person: String) {
  model.requirePerson(person)
}
