/*
 * Opens one Item's editor draft, tracks edits to it and saves them through the repository for the
 * selected inventory, exposing progress as one state flow. Opening prefers a draft restored by the
 * recovery helper over a fresh repository snapshot. Each change passes through update, which
 * retains the draft for recovery and recomputes dirty. After a successful save, recovery is
 * cleared and the state is marked saved, after which further updates are ignored.
 */
package com.norsarix.app.ui.editor

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.session.ItemEditorObservation
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import com.norsarix.app.ui.navigation.ItemEditorDestination
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ItemEditorViewModel @Inject constructor(
    savedState: SavedStateHandle,
    repository: InventorRepository
) : ViewModel() {
    private val repository = repository.forSelectedInventory()
    private val itemId = ItemEditorDestination.target(savedState).itemId
    private val recovery = ItemEditorRecovery(savedState)
    private val mutable = MutableStateFlow(ItemEditorState())
    val state: StateFlow<ItemEditorState> = mutable.asStateFlow()

    init {
        // Reports every editor state change to the session recorder.
        viewModelScope.launch {
            state.collect {
                session.state(
                    ItemEditorObservation(
                        itemId = itemId,
                        hasDraft = it.draft != null,
                        dirty = it.dirty,
                        busy = it.busy,
                        saved = it.saved,
                        hasError = it.error != null
                    )
                )
            }
        }
        load()
    }

    fun load() {
        session.action("itemEditor.load")
        // Guards against starting a second load while any load or save holds busy.
        if (mutable.value.busy) return
        viewModelScope.launch {
            mutable.update { it.copy(busy = true, error = null) }
            try {
                val restored = recovery.draft()
                val opened = if (restored != null) {
                    // A restored draft for a different Item throws here, and the catch below shows
                    // that as the error.
                    require(restored.itemId == itemId) { "Saved editor belongs to another Item" }
                    restored
                } else {
                    ItemEditorDraft.open(repository.editorSnapshot(itemId))
                }
                // Runs before update(opened), which sets dirty by comparing the draft's serialized
                // form with recovery.original().
                recovery.retainOriginal(opened)
                update(opened)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not shown as an error message.
                throw e
            } catch (e: Exception) {
                mutable.update { it.copy(error = e.message ?: "Couldn't open this Item.") }
            } finally { mutable.update { it.copy(busy = false) } }
        }
    }

    fun update(draft: ItemEditorDraft) {
        session.action("itemEditor.change")
        // Once saved, later edits are dropped.
        if (mutable.value.saved) return
        require(draft.itemId == itemId) { "Editor draft belongs to another Item" }
        val serialized = draft.serialize()
        recovery.retain(draft)
        // Dirty is true only when the serialized draft differs from the original, so reverting
        // every edit clears it again.
        mutable.update { it.copy(draft = draft, dirty = serialized != recovery.original(), error = null) }
    }

    fun save() {
        session.action("itemEditor.save")
        if (mutable.value.busy) return
        // With no draft loaded, save does nothing; the beginSave result goes through update so
        // recovery holds it before the repository call.
        val draft = mutable.value.draft?.beginSave() ?: return
        update(draft)
        viewModelScope.launch {
            mutable.update { it.copy(busy = true, error = null) }
            try {
                // A failed check is caught below and shown as the error, leaving the draft in
                // place.
                check(!draft.hasIncompleteExtra()) { "Set a value for each extra Detail, or remove it." }
                repository.saveEditor(itemId, draft.actionId, draft.changes())
                // Cleared only after the repository call succeeds, so a failed save keeps the
                // retained draft.
                recovery.clear()
                mutable.update { it.copy(dirty = false, saved = true) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mutable.update { it.copy(error = e.message ?: "Couldn't save. Your editor values are still here; retry Save.") }
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }
}
