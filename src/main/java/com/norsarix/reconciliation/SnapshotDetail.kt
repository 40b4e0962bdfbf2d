/*
 * Holds one projected detail of a snapshot item, with its JSON envelope retained alongside the
 * parsed fields.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject

data class SnapshotDetail(
    val id: String,
    val definitionId: String?,
    val label: String?,
    val value: ProjectedDetailValue,
    val choices: List<ChoiceOption>?,
    val retainedEnvelope: JsonObject
)
