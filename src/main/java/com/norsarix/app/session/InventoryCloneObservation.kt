/*
 * A StateObservation with a single flag: whether an inventory clone is under review.
 */
package com.norsarix.app.session

data class InventoryCloneObservation(val reviewing: Boolean) : StateObservation
