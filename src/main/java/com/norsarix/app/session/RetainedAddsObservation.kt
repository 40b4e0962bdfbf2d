package com.norsarix.app.session

/** Host-local, typed observation of the retained-adds page opener. */
data class RetainedAddsObservation(
    val loading: Boolean,
    val count: Int,
    val hasError: Boolean,
) : StateObservation
