/*
 * Stores the workspace's navigation position in a SavedStateHandle, with one key per slot under a
 * shared prefix. The handle slot controls the others: read returns a default state when it is
 * absent, and write with a null handle removes all of them. Pages are stored by wire name.
 */
package com.norsarix.app.ui.correction

import androidx.lifecycle.SavedStateHandle

/**
 * Owns the saved-state key namespace for one source and inventory, so the workspace's
 * navigation state can be restored after process death.
 */
internal class CorrectionRecovery(
    private val saved: SavedStateHandle,
    source: String,
    inventoryId: String,
) {
    private val prefix = "$NAMESPACE:$source:$inventoryId"

    fun read(): CorrectionRecoveryState {
        // Without a stored handle, the other slots are ignored even if they hold values.
        val handle = saved.get<String>(key(Slot.Handle)) ?: return CorrectionRecoveryState()
        return CorrectionRecoveryState(
            handle = handle,
            page = saved.get<String>(key(Slot.Page))?.let { page(it) } ?: CorrectionPage.Item,
            itemId = saved.get<String>(key(Slot.Item)),
            detailId = saved.get<String>(key(Slot.Detail)),
            kindGroup = saved.get<String>(key(Slot.KindGroup)),
        )
    }

    fun write(state: CorrectionRecoveryState) {
        if (state.handle == null) {
            // A null handle means there is nothing to restore, so all five keys are cleared.
            Slot.entries.forEach { saved.remove<String>(key(it)) }
            return
        }
        saved[key(Slot.Handle)] = state.handle
        saved[key(Slot.Page)] = state.page.wireName
        writeOptional(Slot.Item, state.itemId)
        writeOptional(Slot.Detail, state.detailId)
        writeOptional(Slot.KindGroup, state.kindGroup)
    }

    private fun writeOptional(slot: Slot, value: String?) {
        val slotKey = key(slot)
        // Removing the key on null stops an ID from an earlier write from surviving into this
        // state.
        if (value == null) saved.remove<String>(slotKey) else saved[slotKey] = value
    }

    /**
     * With source "s" and inventory "i", Handle uses "correction:s:i" and Page uses
     * "correction:s:i:page".
     */
    private fun key(slot: Slot): String =
        if (slot.suffix.isEmpty()) prefix else "$prefix:${slot.suffix}"

    /**
     * A wire name that matches no page falls back to Item rather than throwing.
     */
    private fun page(value: String): CorrectionPage =
        CorrectionPage.entries.singleOrNull { it.wireName == value } ?: CorrectionPage.Item

    private enum class Slot(val suffix: String) {
        Handle(""),
        Page("page"),
        Item("item"),
        Detail("detail"),
        KindGroup("group"),
    }

    private companion object {
        const val NAMESPACE = "correction"
    }
}
