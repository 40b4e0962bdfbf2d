/*
 * Bundles recovery activity notices, replacement drafts and a waiting flag;
 * RecoveryProjectionCodec.activity builds its retained JSON envelope.
 */
package com.norsarix.storage

import com.google.gson.JsonObject

data class SyncActivityDocument(
    val activity: List<RecoveryActivityNotice>,
    val drafts: List<ReplacementDraftDocument>,
    val waitingForUpdate: Boolean,
) {
    fun retainedEnvelope(): JsonObject = RecoveryProjectionCodec.activity(this)
}
