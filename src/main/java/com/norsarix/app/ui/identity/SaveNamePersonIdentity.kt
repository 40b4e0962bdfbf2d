/*
 * Sends a new display name for the profile's person and returns the updated identity.
 */
package com.norsarix.app.ui.identity

import com.norsarix.identity.PersonIdentity

private suspend fun saveNamePersonIdentity(
  model: IdentitySettingsViewModel,
  current: IdentitySettingsState,
  name: String,
  token: String,
): PersonIdentity {
  // checkNotNull throws IllegalStateException when the API or the profile is null.
  val api = checkNotNull(model.api)
  val id = checkNotNull(current.profile).person.id
  return api.displayName(token, id, name)
}
