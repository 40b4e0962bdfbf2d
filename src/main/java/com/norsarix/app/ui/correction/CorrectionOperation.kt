package com.norsarix.app.ui.correction

/** A versioned correction operation envelope for one inventory replica. */
data class CorrectionOperation(
    val version: Int,
    val id: String,
    val inventoryId: String,
    val replicaId: String,
    val sequence: String,
    val observedRevision: String,
    val logicalTime: String,
    val requires: List<String>,
    val kind: CorrectionKind,
    val body: CorrectionBody,
)
