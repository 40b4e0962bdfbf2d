package com.norsarix.reconciliation

/**
 * Private constructor: only members of this class can build it; presetId and both key lists may be
 * null.
 */
data class StarterSetupRequest private constructor(
    val presetId: String?,
    val version: Long,
    val retainedKindKeys: List<String>?,
    val containerKindKeys: List<String>?,
    val assignmentId: SetupAssignmentId,
)
