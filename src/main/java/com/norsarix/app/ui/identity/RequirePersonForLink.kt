/*
 * A suspending wrapper that only forwards the person to the model's requirePerson.
 */
package com.norsarix.app.ui.identity

private suspend fun requirePersonForLink(
    model: IdentitySettingsViewModel,
    person: String,
) {
    model.requirePerson(person)
}
