/*
 * Holds a pending correction and checks at construction that its kind, body, source inventory,
 * target Setup and optional replacement agree, so every constructed draft is consistent; accessors
 * then read the anchor Item and look up single repairs.
 */
package com.norsarix.app.ui.correction

import com.norsarix.reconciliation.KindId
import com.norsarix.reconciliation.Setup

/** A pending correction: the inventory before it, the target Setup and the repairs to apply. */
data class CorrectionDraft(
    val draftId: String,
    val kind: CorrectionKind,
    val before: CorrectionInventory,
    val setup: Setup,
    val body: CorrectionBody,
    val checkpointToken: String,
    val reviewHandle: String?,
    val replacement: CorrectionReplacement?,
) {
    init {
        // && binds tighter than ||, so this accepts only the two matching kind and body pairs.
        require(kind == CorrectionKind.Item && body is CorrectionBody.Item ||
            kind == CorrectionKind.SetupReplacement && body is CorrectionBody.SetupReplacement) {
            "Correction kind and body disagree"
        }
        // The body's expected Setup must equal the Setup of the inventory before the correction.
        require(body.expectedSetup == before.setup) { "Correction source Setup changed" }
        if (body is CorrectionBody.SetupReplacement) {
            require(body.setup == setup) { "Correction target Setups disagree" }
        }
        // Duplicate Item IDs shrink the set, so the sizes match only when every repair targets a
        // different Item.
        require(body.repairs.map { it.itemId }.toSet().size == body.repairs.size) {
            "Correction repairs must identify distinct Items"
        }
        body.repairs.forEach { repair ->
            val source = before.item(repair.itemId)
            require(
                repair.expected == CorrectionExpected(source.kindId, source.filing, source.details),
            ) { "Correction source Item changed" }
            // A null kindId passes; only a named destination Kind must exist in the target Setup.
            repair.kindId?.let { kindId ->
                require(KindId(kindId) in setup.kinds) { "Correction destination Kind is unavailable" }
            }
        }
        replacement?.let { replacement ->
            require(replacement.intent.kind == kind) { "Replacement correction kind changed" }
        }
    }

    val anchorItemId: String?
        get() = (body as? CorrectionBody.Item)?.itemId
    val replacingSetup: Boolean
        get() = kind == CorrectionKind.SetupReplacement

    /**
     * single throws if no repair matches, since init already rules out duplicates.
     */
    fun repair(itemId: String): CorrectionRepair = body.repairs.single { it.itemId == itemId }
}
