/*
 * A suspending wrapper that calls the model's requirePerson with the given person.
 */
package com.norsarix.app.ui.identity

private suspend fun requirePersonForOpen(
    model: IdentitySettingsViewModel,
    person: String,
) {
    model.requirePerson(person)
}
