package com.norsarix.app.session

/**
 * All five flags are non-null and all take part in equals and hashCode.
 */
data class InventorySetupObservation(
    val ready: Boolean,
    val dirty: Boolean,
    val review: Boolean,
    val busy: Boolean,
    val error: Boolean,
) : StateObservation
