/*
 * Maps one detail to an optional definition, choice and conversion, encoded by AddCorrectionCodec.
 */
package com.norsarix.storage

import com.google.gson.JsonObject

data class CorrectionMappingDocument(
    val detailId: String,
    val definitionId: String?,
    val choiceId: String?,
    val conversion: CorrectionConversionDocument?
) {
    fun retainedEnvelope(): JsonObject = AddCorrectionCodec.mapping(this)
}
