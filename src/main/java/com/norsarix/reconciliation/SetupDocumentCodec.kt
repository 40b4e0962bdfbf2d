/*
 * Converts one detail definition between Gson JSON and DetailDefinition, reading through
 * admittedReviewedDefinition and writing through toWire.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement
import com.google.gson.JsonObject

object SetupDocumentCodec {
    fun admitDefinition(value: JsonElement): DetailDefinition =
        admittedReviewedDefinition(value)

    fun definition(value: DetailDefinition): JsonObject =
        value.toWire()
}
