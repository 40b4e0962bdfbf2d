/*
 * Sealed root of observations; each subtype needs a recording branch.
 */
package com.norsarix.app.session

sealed interface StateObservation
