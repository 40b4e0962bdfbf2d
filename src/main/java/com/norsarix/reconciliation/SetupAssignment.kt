package com.norsarix.reconciliation

/** A Setup paired with its assignment identity. */
data class SetupAssignment internal constructor(
    val setup: Setup,
    val assignmentId: SetupAssignmentId,
)
