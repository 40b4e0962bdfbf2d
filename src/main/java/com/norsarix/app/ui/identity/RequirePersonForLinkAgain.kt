/*
 * A suspending wrapper that delegates the person to the model's requirePerson unchanged.
 */
package com.norsarix.app.ui.identity

private suspend fun requirePersonForLinkAgain(
    model: IdentitySettingsViewModel,
    person: String,
) {
    model.requirePerson(person)
}
