/*
 * Snapshot for one item id: readiness, candidate count, and review, busy and error flags.
 */
package com.norsarix.app.session

data class DetailManagementObservation(
    val itemId: String,
    val ready: Boolean,
    val candidates: Int,
    val review: Boolean,
    val busy: Boolean,
    val error: Boolean,
) : StateObservation
