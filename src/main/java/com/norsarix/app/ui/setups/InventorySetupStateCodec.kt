/*
 * Saves and restores part of the setup editing state through a SavedStateHandle, storing the
 * drafts and the review as serialized strings under fixed keys.
 */
package com.norsarix.app.ui.setups

import androidx.lifecycle.SavedStateHandle
import com.norsarix.app.data.model.SetupDraft
import com.norsarix.app.data.model.SetupReview

object InventorySetupStateCodec {

    /**
     * Only the drafts, the review, attempted and selectingReplacement come back; busy, error,
     * saved and replacementPresets return at their defaults, and missing keys yield null or false.
     */
    fun read(saved: SavedStateHandle) = InventorySetupState(
        original = saved.get<String>("setup_original")?.let(SetupDraft::restore),
        draft = saved.get<String>("setup_draft")?.let(SetupDraft::restore),
        review = saved.get<String>("setup_review")?.let(SetupReview::restore),
        attempted = saved.get<Boolean>("setup_attempted") ?: false,
        selectingReplacement = saved.get<Boolean>("setup_selecting_replacement") ?: false
    )

    /**
     * An absent draft or review is written as null, so a later read restores it as null.
     */
    fun write(saved: SavedStateHandle, state: InventorySetupState) {
        saved["setup_original"] = state.original?.serialize()
        saved["setup_draft"] = state.draft?.serialize()
        saved["setup_review"] = state.review?.serialize()
        saved["setup_attempted"] = state.attempted
        saved["setup_selecting_replacement"] = state.selectingReplacement
    }
}
