package com.norsarix.app.session

/** Host-local, typed observation of the parent reassignment/move owner. */
data class MoveObservation(
    val selectedCount: Int?,
    val review: Boolean,
    val attempted: Boolean?,
    val busy: Boolean,
    val error: Boolean,
) : StateObservation
