/*
 * Fetches a person's profile with the token, and throws when the model's API is null.
 */
package com.norsarix.app.ui.identity

import com.norsarix.identity.PersonProfile

private suspend fun loadPersonProfile(
    model: IdentitySettingsViewModel,
    person: String,
    token: String,
): PersonProfile = checkNotNull(model.api).profile(token, person)
