package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.Setup

/**
 * Retained correction body: the expected Setup and repairs, plus the operation kind,
 * a replacement Setup (Setup kind only) and an item identity (Item kind only).
 */
data class CorrectionBodyDocument(
    val kind: CorrectionOperationKind,
    val expectedSetup: Setup,
    val repairs: List<CorrectionRepairDocument>,
    val replacementSetup: Setup?,
    val itemId: String?,
) {
    /** Encodes this body as a JSON envelope. */
    fun retainedEnvelope(): JsonObject = CorrectionDraftCodec.body(this)

    companion object {
        /** Decodes [value] as a body of the given [kind]. */
        fun admit(kind: CorrectionOperationKind, value: JsonObject): CorrectionBodyDocument =
            CorrectionDraftCodec.decodeBody(value, kind)
    }

    /**
     * Each optional field is present exactly when its kind needs it: replacementSetup only for
     * Setup, itemId only for Item, and any other kind carries neither. A mismatch throws
     * IllegalArgumentException.
     */
    init {
        require((kind == CorrectionOperationKind.Setup) == (replacementSetup != null))
        require((kind == CorrectionOperationKind.Item) == (itemId != null))
    }
}
