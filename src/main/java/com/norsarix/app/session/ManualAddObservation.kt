package com.norsarix.app.session

/**
 * All five flags are non-null, so each observation states every flag explicitly.
 */
data class ManualAddObservation(
    val visible: Boolean,
    val busy: Boolean,
    val saved: Boolean,
    val hasShot: Boolean,
    val hasError: Boolean,
) : StateObservation
