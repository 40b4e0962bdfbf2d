/*
 * Stores a manual-add handle and its visibility in a SavedStateHandle under keys scoped to one
 * inventory and parent; a null parent uses root.
 */
package com.norsarix.app.ui.components

import androidx.lifecycle.SavedStateHandle

class ManualAddSavedState(private val saved: SavedStateHandle, inventoryId: String, parentId: String?) {
    private val address = "manual.add:$inventoryId:${parentId ?: "root"}"; private val visibleAddress = "$address.visible"
    /**
     * Visibility defaults to true when nothing is saved.
     */
    fun read() = ManualAddRecoveryState(saved[address], saved[visibleAddress] ?: true)
    fun retain(handle: String, visible: Boolean) { saved[address] = handle; saved[visibleAddress] = visible }
    fun retainVisibility(visible: Boolean) { saved[visibleAddress] = visible }
    fun clear() { saved.remove<String>(address); saved.remove<Boolean>(visibleAddress) }
}
