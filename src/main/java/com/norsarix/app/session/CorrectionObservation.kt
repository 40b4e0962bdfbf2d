/*
 * Snapshot of correction state: the current page string plus four flags, compared by value.
 */
package com.norsarix.app.session

data class CorrectionObservation(
    val active: Boolean,
    val page: String,
    val review: Boolean,
    val busy: Boolean,
    val error: Boolean,
) : StateObservation
