/*
 * Holds a preset write as strings plus a setup draft. It turns into a PresetRequest on demand, and
 * into a string through PresetDraftCodec for saving and restoring.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.SetupDraft
import com.norsarix.reconciliation.PresetChange
import com.norsarix.reconciliation.PresetCodec
import com.norsarix.reconciliation.PresetContent
import com.norsarix.reconciliation.PresetId
import com.norsarix.reconciliation.PresetLibrary
import com.norsarix.reconciliation.PresetRequest
import com.norsarix.reconciliation.PresetWriteId

// Serializable draft of a preset write; the same request is rebuilt from it after restore.
data class PresetDraft(
    val location: PresetLocation,
    val actionId: String,
    val presetId: String,
    val previous: String?,
    val name: String,
    val setup: SetupDraft,
    val deleting: Boolean = false,
    val attempted: Boolean = false,
) {
    /**
     * Built fresh on each call. When deleting, the result is Delete and name and setup are
     * ignored; otherwise Put carries them. A null previous stays null.
     */
    private fun proposal() =
        PresetRequest(
            PresetWriteId(actionId),
            PresetId(presetId),
            previous?.let(::PresetWriteId),
            if (deleting) PresetChange.Delete else PresetChange.Put(PresetContent(name, setup.toSetup())),
        )

    /**
     * Validates the request and throws if it is invalid, unlike changeKey.
     */
    fun request(): PresetRequest = proposal().also(PresetLibrary::validateRequest)

    /**
     * The key skips validation and leaves out location and attempted, so drafts differing only in
     * those give the same key.
     */
    fun changeKey(): String = PresetCodec.encode(proposal()).toString()

    fun serialize(): String = PresetDraftCodec.encode(this)

    companion object {
        fun restore(value: String): PresetDraft = PresetDraftCodec.decode(value)
    }
}
