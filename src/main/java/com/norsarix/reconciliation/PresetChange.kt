package com.norsarix.reconciliation

/** Whether a preset change adds/replaces a record or deletes it. */
sealed interface PresetChange {
    data class Put(val content: PresetContent) : PresetChange
    /**
     * Carries no content, so only a Put holds a PresetContent.
     */
    data object Delete : PresetChange
}
