/*
 * Decodes one correction choice from JSON into CorrectionFilingChoice. The item id is read
 * immediately. Kind and filing reads are wrapped in Result, so their failures surface only when
 * CorrectionFiling calls getOrThrow. The raw file_in is copied for the retained-location
 * comparison.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

internal object CorrectionFilingCodec {
    private const val DESTINATIONS = "destinations"
    private const val ISSUES = "issues"
    private const val ITEM_ID = "item_id"
    private const val KIND_ID = "kind_id"
    private const val FILE_IN = "file_in"
    private const val CODE = "code"
    private const val CURRENT_CODE = "current_code"

    fun choice(value: JsonElement): CorrectionFilingChoice {
        exact(value, arrayOf(ITEM_ID, KIND_ID, FILE_IN), "correction_filing_shape")
        // Read outside captured, so a bad item id throws at once.
        val itemId = ItemId(id(get(value, ITEM_ID)))
        val rawKind = get(value, KIND_ID)
        val rawFiling = get(value, FILE_IN)
        return CorrectionFilingChoice(
            itemId = itemId,
            kindId = captured { rawKind.takeUnless { it.isJsonNull }?.let { KindId(id(it)) } },
            filing = captured { ItemInputCodec.filing(rawFiling).toDomain().get() },
            retainedFiling = rawFiling.deepCopy(),
        )
    }

    /**
     * Only RuntimeException is captured; other Throwables propagate.
     */
    private inline fun <T> captured(read: () -> T): Result<T> =
        try {
            Result.success(read())
        } catch (failure: RuntimeException) {
            Result.failure(failure)
        }
}
