/*
 * Records the first screen's step string alongside busy and cancel flags.
 */
package com.norsarix.app.session

data class FirstScreenObservation(
    val step: String,
    val busy: Boolean,
    val cancelling: Boolean,
    val cancelEnabled: Boolean,
) : StateObservation
