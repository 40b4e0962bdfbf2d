/*
 * Holds timeline state: append stores deep copies of batch operations, evaluate reconciles the
 * retained object, and commitDeleted overwrites its "committed_deleted" member.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal class ProbeTimelineCheckpoint internal constructor(
    private val retained: JsonObject,
    private val operations: JsonArray,
) {
    fun append(batch: List<JsonElement>) {
        batch.forEach { operations.add(it.deepCopy()) }
    }

    fun evaluate(): ReconciliationResult = Reconciliation.evaluate(retained)

    fun commitDeleted(ids: List<ReconciledItemId>) {
        retained.add("committed_deleted", strings(ids.map(ReconciledItemId::value)))
    }

    /**
     * Returns the live retained object rather than a copy.
     */
    fun toWire(): JsonObject = retained
}
