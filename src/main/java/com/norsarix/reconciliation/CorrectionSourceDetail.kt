/*
 * A snapshot of a source Detail for correction. The codec writes a copy of retainedEnvelope as the
 * row's source.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject

data class CorrectionSourceDetail(
    val id: String,
    val definitionId: String?,
    val label: String?,
    val value: ProjectedDetailValue,
    val choices: List<ChoiceOption>?,
    val retainedEnvelope: JsonObject,
)
