/*
 * Drives deletion of one item through a review-then-confirm flow. The in-progress draft is kept in
 * SavedStateHandle so it can be restored later. open, reload and save all run through action,
 * which lets only one operation run at a time and turns exceptions into an error message. The
 * expected order is: open creates the draft and loads the review, acknowledge sets a flag, and
 * save either confirms the deletion or close discards the draft.
 */
package com.norsarix.app.ui.nodedetail

import androidx.lifecycle.SavedStateHandle
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.session.ItemDeletionObservation
import com.norsarix.app.session.getSession
import com.norsarix.app.session.state
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeleteWorkflow(
    private val repository: InventorRepository,
    private val itemId: String,
    private val savedState: SavedStateHandle,
    private val scope: CoroutineScope
) {
    /**
     * The key combines the inventory source, the inventory id and the item id, so each item in
     * each inventory has its own saved draft.
     */
    private val key = "delete:${repository.inventoryScope.source}:${repository.inventoryScope.inventoryId}:$itemId"
    private val mutable = MutableStateFlow(
        DeleteState(
            draft = savedState.get<String>(key)?.let(DeleteDraftCodec::decode)?.also {
                // A restored draft for a different item makes the constructor throw.
                require(it.itemId == itemId) { "Saved Delete review belongs to another Item" }
            }
        )
    )
    val state: StateFlow<DeleteState> = mutable.asStateFlow()

    init {
        // Report every state change to the session recorder.
        scope.launch {
            state.collect { value ->
                getSession().state(
                    ItemDeletionObservation(
                        value.draft?.review != null,
                        value.draft?.attempted,
                        value.busy,
                        value.error != null
                    )
                )
            }
        }
        // A restored draft without a loaded review fetches it again.
        if (mutable.value.draft?.let { it.review == null } == true) reload()
    }

    /**
     * Writes the saved state before updating the flow; passing null removes the key, so a later
     * restore starts with no draft.
     */
    private fun draft(value: DeleteDraft?) {
        if (value == null) savedState.remove<String>(key)
        else savedState[key] = DeleteDraftCodec.encode(value)
        mutable.update { it.copy(draft = value) }
    }

    private fun action(name: String, block: suspend () -> Unit) {
        // While an operation runs, further calls return silently and nothing is logged to the
        // session.
        if (mutable.value.busy) return
        getSession().action("itemDeletion.$name")
        mutable.update { it.copy(busy = true, error = null) }
        scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.update {
                    it.copy(
                        error = error.message
                            ?: "Couldn't complete deletion. Your confirmation is retained for retry."
                    )
                }
            } finally {
                // busy is cleared even after a failure, so the user can retry.
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    private suspend fun loadReview() {
        val current = checkNotNull(mutable.value.draft)
        // Once a confirm has been attempted, the review cannot be replaced; this check throws, and
        // action turns that into an error.
        check(!current.attempted) { "Check failed." }
        val loaded = repository.reviewDelete(current.itemId)
        draft(current.copy(review = loaded))
    }

    fun open() = action("review") {
        check(mutable.value.draft == null) { "Check failed." }
        draft(DeleteDraft(itemId))
        loadReview()
    }

    fun reload() = action("reload") { loadReview() }

    fun save() = action("confirm") {
        val current = checkNotNull(mutable.value.draft)
        val loaded = checkNotNull(current.review)
        // attempted is saved before the repository call, so after a failure the draft still holds
        // the loaded review, ready for another save.
        draft(current.copy(attempted = true))
        repository.saveDeleteReview(loaded)
        draft(null)
        mutable.update { it.copy(completed = true) }
    }

    fun acknowledge(value: Boolean) {
        val current = mutable.value.draft ?: return
        if (mutable.value.busy) return
        draft(current.copy(acknowledgeDeletion = value))
    }

    fun close() {
        if (mutable.value.busy) return
        getSession().action("itemDeletion.close")
        // Clears the draft and its saved key but leaves completed unchanged.
        draft(null)
        mutable.update { it.copy(error = null) }
    }
}
