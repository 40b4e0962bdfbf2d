/*
 * Holds one decoded choice, with kind and filing read failures deferred.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

internal data class CorrectionFilingChoice(
    val itemId: ItemId,
    val kindId: Result<KindId?>,
    val filing: Result<Filing>,
    val retainedFiling: JsonElement,
)
