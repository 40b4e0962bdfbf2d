/*
 * Stores a cloud denial for the person, then tells any active session that the person was deleted.
 */
package com.norsarix.app.ui.identity

import com.norsarix.storage.denyCloudPerson

private suspend fun workDenyCloudPerson(model: IdentitySettingsViewModel, person: String) {
  model.local.store.denyCloudPerson(person)
  // With no active session, only the stored denial changes.
  val session = model.active ?: return
  session.personDeleted(person)
}
