/*
 * Carries settings values recorded under the "settings" state name.
 */
package com.norsarix.app.session

data class SettingsObservation(
  val diagnostics: String, val analytics: Boolean,
  val saving: Boolean, val error: Boolean,
) : StateObservation
