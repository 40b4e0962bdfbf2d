/*
 * Holds the setup editing screen's state: the loaded setup, the edited copy, its review, and flags
 * for saving, errors and picking a replacement preset.
 */
package com.norsarix.app.ui.setups

import com.norsarix.app.data.model.SetupDraft
import com.norsarix.app.data.model.SetupPreset
import com.norsarix.app.data.model.SetupReview

data class InventorySetupState(
    val original: SetupDraft? = null,
    val draft: SetupDraft? = null,
    val review: SetupReview? = null,
    val attempted: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val saved: Boolean = false,
    val selectingReplacement: Boolean = false,
    val replacementPresets: List<SetupPreset> = emptyList()
) {
    /**
     * True only when a draft exists and differs from the original by data-class equality, so a
     * null draft is never dirty.
     */
    val dirty: Boolean
        get() = draft != null && draft != original
}
