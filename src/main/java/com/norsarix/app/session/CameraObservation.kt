/*
 * Carries one camera permission string as a StateObservation, compared by value.
 */
package com.norsarix.app.session

data class CameraObservation(val permission: String) : StateObservation
