/*
 * A suspending wrapper that passes the person to the model's requirePerson.
 */
package com.norsarix.app.ui.identity

private suspend fun requirePersonForFinish(
    model: IdentitySettingsViewModel,
    person: String,
) {
    model.requirePerson(person)
}
