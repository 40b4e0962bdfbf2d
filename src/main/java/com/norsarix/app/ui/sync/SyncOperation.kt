/*
 * Holds a queued sync operation with unsigned counters and a typed body. A correction body can be
 * turned into a CorrectionReplacement whose operation carries those counters as decimal strings.
 * SyncPatch marks a value as omitted or present, and SyncReplacementDraft checks at construction
 * that it replaces its own operation.
 */
package com.norsarix.app.ui.sync

import com.norsarix.app.ui.correction.CorrectionOperation
import com.norsarix.app.ui.correction.CorrectionReplacement

data class SyncOperation(
    val version: Int,
    val id: String,
    val inventoryId: String,
    val replicaId: String,
    val sequence: ULong,
    val observedRevision: ULong,
    val logicalTime: ULong,
    val requires: List<String>,
    val body: SyncIntentBody,
) {
    /**
     * Falls back to a fixed label when the body has no kind.
     */
    val title: String
        get() = body.kind?.title ?: "Saved action"

    fun correctionReplacement(originalId: String, cancelId: String): CorrectionReplacement? {
        // Any body other than a correction yields null.
        val correction = body as? SyncIntentBody.Correction ?: return null
        // The ULong fields become decimal strings, so a sequence of 42uL becomes "42".
        return CorrectionReplacement(
            originalId = originalId,
            cancelId = cancelId,
            intent = CorrectionOperation(
                version = version,
                id = id,
                inventoryId = inventoryId,
                replicaId = replicaId,
                sequence = sequence.toString(),
                observedRevision = observedRevision.toString(),
                logicalTime = logicalTime.toString(),
                requires = requires,
                kind = correction.correctionKind,
                body = correction.correctionBody,
            ),
        )
    }
}

sealed interface SyncPatch<out T> {
    /**
     * Omitted means no value was given, which differs from Present(null).
     */
    data object Omitted : SyncPatch<Nothing>
    data class Present<T>(val value: T) : SyncPatch<T>
}

internal data class SyncOptional<T>(val value: T?)

data class SyncReplacementDraft(
    val originalId: String,
    val cancelId: String,
    val intent: SyncOperation,
) {
    init {
        // Construction throws IllegalArgumentException unless originalId equals the operation's
        // id.
        require(originalId == intent.id) { "Replacement draft identifies another operation" }
    }
}
