package com.norsarix.reconciliation

/**
 * Internal constructor: only this module can build it; presetId and both key lists may be
 * null.
 */
data class StarterSetupRequest internal constructor(
    val presetId: String?,
    val version: Long,
    val retainedKindKeys: List<String>?,
    val containerKindKeys: List<String>?,
    val assignmentId: SetupAssignmentId,
)
