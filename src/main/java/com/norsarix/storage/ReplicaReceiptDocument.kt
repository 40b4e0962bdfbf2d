/*
 * Holds a receipt's intent, its blob ids and its retained JSON envelope.
 */
package com.norsarix.storage

import com.google.gson.JsonObject

data class ReplicaReceiptDocument(
    val intent: String,
    val blobIds: List<ReplicaBlobId>,
    val retainedEnvelope: JsonObject
)
