/*
 * ViewModel for the preset library screen, exposing one state flow that every path writes into.
 * Init starts sync, reloads on data-change notifications, mirrors the sync report into state and
 * sends a summary of each state to the session. User actions run through action, which allows one
 * at a time and turns failures into an error message. Every draft change goes through setDraft,
 * which also saves the draft to saved state so that load can bring back an open editor.
 */
package com.norsarix.app.ui.setups

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import com.norsarix.app.data.repository.DataChangeNotifier
import com.norsarix.app.data.repository.InventoryCatalog
import com.norsarix.app.data.repository.PersonalPreset
import com.norsarix.app.data.repository.PersonalPresets
import com.norsarix.app.data.repository.PresetConflict
import com.norsarix.app.data.repository.PresetDraft
import com.norsarix.app.session.PresetLibraryObservation
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import com.norsarix.app.sync.SyncCoordinator
import com.norsarix.reconciliation.PresetLibrary

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class PresetLibraryViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val library: PersonalPresets,
    private val catalog: InventoryCatalog,
    private val sync: SyncCoordinator,
    changes: DataChangeNotifier,
) : ViewModel() {
    private val mutable = MutableStateFlow(PresetLibraryState())
    private val recovery = PresetLibrarySavedState(savedState)
    val state: StateFlow<PresetLibraryState> = mutable.asStateFlow()
    init {
        sync.start()
        // A notification that arrives while an action is running is dropped, because refresh goes
        // through action.
        viewModelScope.launch { changes.changes.collect { refresh() } }
        viewModelScope.launch { sync.presetReport.collect { report -> mutable.update { it.copy(report = report) } } }
        viewModelScope.launch {
            // The session receives the preset count and the editor, busy and failed flags on every
            // state emission.
            state.collect {
                session.state(
                    PresetLibraryObservation(
                        presets = it.presets.size,
                        editorOpen = it.draft != null,
                        busy = it.busy,
                        failed = it.error != null,
                    ),
                )
            }
        }
        refresh()
    }

    fun refresh() = action("refresh") { load() }
    fun synchronize() = action("synchronize") { sync.synchronize(); load() }
    fun newFromInventory() = action("saveInventorySetup") {
        // With no catalog scope, checkNotNull throws, and action shows the exception's message as
        // the error.
        setDraft(library.newFromInventory(checkNotNull(catalog.state.value.scope).inventoryId))
    }
    fun edit(preset: PersonalPreset) = action("edit") { setDraft(library.recoverDraft(library.edit(preset))) }
    fun delete(preset: PersonalPreset) = action("reviewDelete") { setDraft(library.recoverDraft(library.delete(preset))) }
    fun addToCloud(preset: PersonalPreset) = action("addToCloud") { setDraft(library.copyToCloud(preset)) }
    fun copyProposal(conflict: PresetConflict) = action("copyProposal") { setDraft(library.copyProposal(conflict)) }
    fun dismiss(conflict: PresetConflict) = action("dismissConflict") { library.dismiss(conflict); load() }
    fun update(draft: PresetDraft) {
        val current = mutable.value.draft ?: return
        // An edit is accepted only while idle, before the draft is submitted, and when its
        // actionId matches the open draft. Edits from a stale draft are ignored.
        if (!mutable.value.busy && !current.attempted && current.actionId == draft.actionId) {
            session.action("presetLibrary.change")
            setDraft(draft)
        }
    }
    /**
     * Closing is ignored while an action runs. Otherwise it clears both the draft and any error.
     */
    fun close() = if (!mutable.value.busy) {
        session.action("presetLibrary.closeEditor")
        setDraft(null); mutable.update { it.copy(error = null) }
    } else Unit
    fun save() = action("save") {
        val draft = checkNotNull(mutable.value.draft)
        // Validation runs before attempted is set, so an invalid request leaves the draft editable
        // and shows the error.
        PresetLibrary.validateRequest(draft.request())
        // The draft is marked attempted before saving, so update rejects edits from now on. If
        // save fails, the marked draft stays open.
        val submitted = draft.copy(attempted = true)
        setDraft(submitted)
        library.save(submitted)
        setDraft(null); load()
    }
    private suspend fun load() {
        // The editor is rebuilt from the retained draft, or closed when none is retained.
        setDraft(recovery.draft()?.let { library.recoverDraft(it) })
        val presets = library.all()
        // A missing location is dropped, and the cloud location comes first.
        val locations = listOfNotNull(library.cloudLocation(), library.localLocation())
        val conflicts = library.conflicts()
        mutable.update {
            it.copy(
                presets = presets,
                locations = locations,
                conflicts = conflicts,
                inventoryName = catalog.state.value.selected?.name,
            )
        }
    }

    // Runs one user action at a time; failures become the screen's error message.
    private fun action(name: String, block: suspend () -> Unit) {
        if (mutable.value.busy) return
        session.action("presetLibrary.$name")
        mutable.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The fallback text is used only when the exception has no message.
                mutable.update { it.copy(error = error.message ?: "Couldn't save the preset. Your changes are retained.") }
            } finally {
                // busy is cleared on success, failure and cancellation alike.
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    private fun setDraft(value: PresetDraft?) {
        // Each value, including null, is saved before it reaches state.
        recovery.retain(value)
        mutable.update { it.copy(draft = value) }
    }
}
