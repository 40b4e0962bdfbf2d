/*
 * A flag-only StateObservation of inventory setup: loaded, unsaved edits, review, busy and
 * failure.
 */
package com.norsarix.app.session

data class InventorySetupObservation(
    val loaded: Boolean,
    val dirty: Boolean,
    val reviewing: Boolean,
    val busy: Boolean,
    val failed: Boolean,
) : StateObservation
