/*
 * Drives a multi-step move of selected items. Open stores a draft and loads move options from the
 * repository, choose asks for a review of one destination, and save commits that review and
 * publishes a completion. Every draft change is written to the SavedStateHandle under a
 * per-inventory key, so the draft can be restored when the class is rebuilt. Each emitted state is
 * also reported to the session as a MoveObservation. Steps that call the repository go through
 * action, which lets only one run at a time.
 */
package com.norsarix.app.ui.browse

import androidx.lifecycle.SavedStateHandle
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.session.MoveObservation
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import com.norsarix.storage.StaleMoveReview
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MoveWorkflow(
    private val repository: InventorRepository,
    private val savedState: SavedStateHandle,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
) {
    /**
     * Source and inventory id both go into the key, so drafts of different inventories are kept
     * apart.
     */
    private val key = "move:${repository.inventoryScope.source}:${repository.inventoryScope.inventoryId}"
    private val mutable = MutableStateFlow(
        MoveState(draft = savedState.get<String>(key)?.let(MoveDraftCodec::decode)),
    )

    val state: StateFlow<MoveState> = mutable.asStateFlow()

    init {
        scope.launch {
            state.collect { move ->
                session.state(
                    MoveObservation(
                        move.draft?.itemIds?.size,
                        move.draft?.review != null,
                        move.draft?.attempted,
                        move.busy,
                        move.error != null,
                    ),
                )
            }
        }
        // A restored draft with no review gets its options fetched again; a draft that already has
        // a review is kept unchanged.
        if (mutable.value.draft != null && mutable.value.draft?.review == null) reload()
    }

    /**
     * Null removes the saved entry, so a closed or finished move is not restored later.
     */
    private fun draft(value: MoveDraft?) {
        if (value == null) savedState.remove<String>(key) else savedState[key] = MoveDraftCodec.encode(value)
        mutable.update { it.copy(draft = value) }
    }

    private fun action(name: String, block: suspend () -> Unit) {
        // A call made while another step is busy is dropped, not queued.
        if (mutable.value.busy) return
        session.action("move.$name")
        mutable.update { it.copy(busy = true, error = null) }
        scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope is not shown as a Move
                // error.
                throw error
            } catch (error: Exception) {
                mutable.update {
                    it.copy(
                        error = if (error is IllegalArgumentException) {
                            "These Items can no longer move together. Close Move and review the current location."
                        } else {
                            error.message ?: "Couldn't complete the Move. Your selection and review are retained."
                        },
                    )
                }
            } finally {
                // Runs on success, failure and cancellation alike, so busy never stays set.
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    private suspend fun loadOptions() {
        // If no draft exists, the thrown exception reaches action and becomes the error text.
        val current = checkNotNull(mutable.value.draft)
        draft(current.copy(options = repository.moveOptions(current.itemIds)))
    }

    fun open(itemIds: List<String>) = action("open") {
        check(mutable.value.draft == null)
        draft(MoveDraft(itemIds = itemIds.toList()))
        loadOptions()
    }

    fun reload() = action("reload") { loadOptions() }
    fun choose(destinationId: String?) = action("reviewDestination") {
        val current = checkNotNull(mutable.value.draft)
        // Once save has been attempted, the destination can no longer be changed.
        check(!current.attempted)
        draft(current.copy(review = repository.reviewMove(current.itemIds, destinationId)))
    }

    fun chooseAgain() = action("chooseAgain") {
        val current = checkNotNull(mutable.value.draft)
        check(!current.attempted)
        draft(current.copy(review = null))
        loadOptions()
    }

    fun save() = action("save") {
        val current = checkNotNull(mutable.value.draft)
        val review = checkNotNull(current.review)
        // Attempted is saved before the repository call, so a draft restored mid-save still blocks
        // choose and chooseAgain.
        draft(current.copy(attempted = true))
        try {
            repository.saveMoveReview(review)
        } catch (error: StaleMoveReview) {
            // A stale review is dropped and the options are fetched again.
            draft(current.copy(options = null, review = null, attempted = false))
            // Options are loaded before the stale message is set; if loading fails, action's catch
            // replaces the message with that failure.
            loadOptions()
            mutable.update { it.copy(error = error.message) }
            return@action
        }
        val completion = MoveCompletion(
            review.destination.id,
            review.destination.path,
            current.itemIds.size,
        )
        // The draft is cleared before completion is published, so the finished move is not
        // restored.
        draft(null)
        mutable.update { it.copy(completed = completion) }
        onChanged()
    }

    /**
     * Runs without action, so it does not set busy and is ignored while a step runs; any pending
     * completion is left in place.
     */
    fun close() {
        if (mutable.value.busy) return
        session.action("move.close")
        draft(null)
        mutable.update { it.copy(error = null) }
        onChanged()
    }

    fun consumeCompletion() = mutable.update { it.copy(completed = null) }
}
