/*
 * The public proposal of details and conflicts, which retainedEnvelope writes to JSON through
 * AiFactCodec.envelope.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject

data class AiFactProposal(
    val details: List<SnapshotDetail>,
    val conflicts: List<AiFactConflictProposal>
) {
    fun retainedEnvelope(): JsonObject = AiFactCodec.envelope(this)
}
