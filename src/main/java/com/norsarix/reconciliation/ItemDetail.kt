package com.norsarix.reconciliation

import com.google.gson.JsonElement

/**
 * An owned component of [Item].
 */
data class ItemDetail(
    val id: DetailId,
    val origin: DetailOrigin,
    val value: DetailValue,
    val choices: List<ChoiceOption>?,
    val opaqueFields: Map<String, JsonElement>
) {
    // Only standard details carry a definition id.
    val definitionId get() = (origin as? DetailOrigin.Standard)?.definitionId
}
