/*
 * Holds before and after setups with review fields; both JSON envelopes come from
 * SetupReviewDocumentCodec.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.Setup

data class SetupReviewDocument(
    val actionId: ReplicaOperationId,
    val checkpointToken: String,
    val requiresRepair: Boolean,
    val code: String?,
    val before: Setup,
    val after: Setup,
) {
    fun bodyEnvelope(): JsonObject = SetupReviewDocumentCodec.body(this)

    /**
     * Its "body" field equals what bodyEnvelope returns.
     */
    fun retainedEnvelope(): JsonObject = SetupReviewDocumentCodec.document(this)
}
