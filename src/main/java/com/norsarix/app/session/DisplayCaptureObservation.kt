/*
 * Holds two flags, disclosure open and capture ready, compared as one value.
 */
package com.norsarix.app.session

data class DisplayCaptureObservation(
    val disclosureOpen: Boolean,
    val captureReady: Boolean,
) : StateObservation
