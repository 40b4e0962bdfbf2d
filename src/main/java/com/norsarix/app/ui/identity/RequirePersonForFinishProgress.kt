/*
 * A suspending wrapper that hands the person to the model's requirePerson check.
 */
package com.norsarix.app.ui.identity

private suspend fun requirePersonForFinishProgress(
    model: IdentitySettingsViewModel,
    person: String,
) {
    model.requirePerson(person)
}
