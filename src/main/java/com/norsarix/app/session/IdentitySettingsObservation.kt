/*
 * Snapshot of identity settings: ten boolean flags and a revocation string.
 */
package com.norsarix.app.session

/**
 * Data-class equality spans all eleven fields, so any changed flag makes observations differ.
 */
data class IdentitySettingsObservation(
    val busy: Boolean,
    val profile: Boolean,
    val editing: Boolean,
    val localOnly: Boolean,
    val canAuthenticate: Boolean,
    val pendingRenewal: Boolean,
    val revocation: String,
    val linking: Boolean,
    val unlinking: Boolean,
    val signOut: Boolean,
    val confirmSignOutLoss: Boolean,
) : StateObservation
