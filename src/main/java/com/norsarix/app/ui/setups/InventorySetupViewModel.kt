/*
 * Backs the inventory setup screen, where the user edits a draft, gets it reviewed by the
 * repository, saves the review, or picks a replacement preset that is handed to the correction
 * workflow. Its state lives in one flow that is restored from the SavedStateHandle. Changes made
 * through set are written back there before they are published. Suspending work goes through
 * action, which uses the busy flag to refuse overlapping runs. Each state emission is also
 * reported to the session as a summary.
 */
package com.norsarix.app.ui.setups

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import com.norsarix.app.data.model.SetupDraft
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.data.repository.assignReplacementSetup
import com.norsarix.app.session.InventorySetupObservation
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import com.norsarix.app.ui.correction.CorrectionWorkflow

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class InventorySetupViewModel @Inject constructor(
    private val savedState: SavedStateHandle,
    repository: InventorRepository,
) : ViewModel() {
    /**
     * Only the repository narrowed to the selected inventory is kept, and that is what the
     * correction workflow receives too.
     */
    private val repository = repository.forSelectedInventory()
    private val mutable = MutableStateFlow(InventorySetupStateCodec.read(savedState))
    val state = mutable.asStateFlow()
    /**
     * The workflow shares this repository, saved state and scope, and is given load as its
     * callback.
     */
    val correction: CorrectionWorkflow = CorrectionWorkflow(this.repository, savedState, viewModelScope) { load() }

    init {
        viewModelScope.launch {
            // The session gets only derived flags for each emission, not the draft itself.
            state.collect { value ->
                session.state(
                    InventorySetupObservation(
                        loaded = value.draft != null,
                        dirty = value.dirty,
                        reviewing = value.review != null,
                        busy = value.busy,
                        failed = value.error != null,
                    ),
                )
            }
        }
        // A first start fetches the setup. A restored draft is kept, and if a replacement choice
        // was open, the presets are requested again.
        if (mutable.value.draft == null) load() else if (mutable.value.selectingReplacement) showReplacements()
    }

    private fun set(state: InventorySetupState) {
        // Saved state is written before the flow is updated, so observers never see a state that
        // would be lost on recreation.
        InventorySetupStateCodec.write(savedState, state)
        mutable.value = state
    }

    // Runs the block with the screen marked busy; a failure is shown as the error message.
    private fun action(name: String, block: suspend () -> Unit) {
        // A second action started while one runs is dropped silently, not queued.
        if (mutable.value.busy) return
        session.action("inventorySetup.$name")
        viewModelScope.launch {
            mutable.update { it.copy(busy = true, error = null, saved = false) }
            try {
                block()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a cleared scope is never shown as an error.
                throw error
            } catch (error: Exception) {
                mutable.update {
                    it.copy(
                        error = error.message ?: "Couldn't save this Setup. Your proposal is retained.",
                    )
                }
            } finally {
                // The busy flag is cleared on success, failure and cancellation alike. Like error
                // and saved here, it bypasses set and is not persisted.
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    fun load() {
        action("load") {
            val setup = repository.setupSnapshot()
            set(
                mutable.value.copy(original = setup, draft = setup, review = null, attempted = false),
            )
        }
    }

    fun update(draft: SetupDraft) {
        // The draft is frozen while a review is shown or a save is pending.
        if (mutable.value.busy || mutable.value.review != null || mutable.value.attempted) return
        session.action("inventorySetup.change")
        set(mutable.value.copy(draft = draft, error = null, saved = false))
    }

    fun review() {
        action("review") {
            // A failed check throws IllegalStateException, which action shows as the error.
            check(!mutable.value.attempted)
            set(
                mutable.value.copy(
                    review = repository.reviewSetup(checkNotNull(mutable.value.draft)),
                ),
            )
        }
    }

    fun keepEditing() {
        if (mutable.value.busy || mutable.value.attempted) return
        session.action("inventorySetup.keepEditing")
        set(mutable.value.copy(review = null, error = null))
    }

    fun save() {
        action("save") {
            set(mutable.value.copy(attempted = true))
            repository.saveSetupReview(
                checkNotNull(mutable.value.review),
            )
            // Reloading after the save makes original and draft match the stored setup, which
            // clears any unsaved changes.
            val setup = repository.setupSnapshot()
            set(
                mutable.value.copy(
                    original = setup,
                    draft = setup,
                    review = null,
                    attempted = false,
                    saved = true,
                ),
            )
        }
    }

    fun showReplacements() {
        action("chooseReplacement") {
            // A replacement is only offered when there are no unsaved edits and no save is
            // pending.
            check(!mutable.value.dirty && !mutable.value.attempted)
            val presets = repository.replacementPresets()
            set(
                mutable.value.copy(
                    selectingReplacement = true,
                    replacementPresets = presets,
                ),
            )
        }
    }

    fun cancelReplacement() {
        if (mutable.value.busy) return
        session.action("inventorySetup.cancelReplacement")
        set(mutable.value.copy(selectingReplacement = false))
    }

    fun replaceWith(presetId: String) {
        action("reviewReplacement") {
            // The call to single throws if the id matches no preset or more than one, and that
            // error is shown.
            val preset = mutable.value.replacementPresets.single { it.id == presetId }
            val proposed = assignReplacementSetup(preset)
            set(mutable.value.copy(selectingReplacement = false))
            correction.startSetup(proposed)
        }
    }

    fun repair() {
        val review = mutable.value.review ?: return
        // Repair is offered only when the review flags it, and it starts correction from the
        // review's after setup.
        if (!mutable.value.busy && !mutable.value.attempted && review.requiresRepair) {
            correction.startSetup(review.after)
        }
    }
}
