/*
 * Pairs a supported operation kind with its Gson JSON object body.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject

class EncodedCatalogChange(
    val kind: SupportedOperationKind,
    val body: JsonObject
)
