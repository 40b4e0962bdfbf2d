/*
 * Holds the raw, unconverted JSON of each envelope field as picked by OperationEnvelopeCodec, plus
 * retainedEnvelope with the entire input element.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

internal data class OperationEnvelopeDocument(
    val version: JsonElement,
    val id: JsonElement,
    val inventoryId: JsonElement,
    val replicaId: JsonElement,
    val sequence: JsonElement,
    val observedRevision: JsonElement,
    val logicalTime: JsonElement,
    val requires: JsonElement,
    val kind: JsonElement,
    val body: JsonElement,
    val retainedEnvelope: JsonElement
)
