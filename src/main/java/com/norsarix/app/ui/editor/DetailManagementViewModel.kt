/*
 * Drives a screen for managing Details on one item: it loads a snapshot, lets the user pick an
 * extra Detail to promote into candidate items, builds a review, and saves it. All work goes
 * through one StateFlow of DetailManagementState, and every change is made with update on the
 * private mutable flow. Repository calls run through action, which lets only one run at a time and
 * turns failures into an error message. A pending review is also written to SavedStateHandle so it
 * can be restored when the ViewModel is rebuilt, and it is removed on cancel or after a successful
 * save. The usual order is candidates, then select or recommended, then promotion, then save or
 * cancelReview.
 */
package com.norsarix.app.ui.editor

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.session.DetailManagementObservation
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import com.norsarix.app.ui.navigation.DetailManagementDestination
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class DetailManagementViewModel @Inject constructor(
    private val savedState: SavedStateHandle,
    repository: InventorRepository,
) : ViewModel() {
    private val repository = repository.forSelectedInventory()
    private val itemId = DetailManagementDestination.target(savedState).itemId
    /**
     * Only the review is restored from saved state; the snapshot, source, candidates and
     * selections start empty and must be loaded again.
     */
    private val mutable = MutableStateFlow(
        DetailManagementState(
            review = savedState.get<String>(REVIEW_STATE)?.let(DetailManagementCodec::restoreReview),
        ),
    )
    val state: StateFlow<DetailManagementState> = mutable.asStateFlow()

    init {
        // Every emitted state is reported to the session as counts and flags only, not the values
        // themselves.
        viewModelScope.launch {
            state.collect { current ->
                session.state(
                    DetailManagementObservation(
                        itemId,
                        current.snapshot != null,
                        current.candidates.size,
                        current.review != null,
                        current.busy,
                        current.error != null,
                    ),
                )
            }
        }
        // The first load goes through action, so the screen shows busy until the snapshot arrives.
        refresh()
    }

    // Runs one operation at a time, marking the state busy until it finishes.
    private fun action(name: String, block: suspend () -> Unit) {
        // A call made while busy is dropped, not queued.
        if (mutable.value.busy) return
        session.action("detailManagement.$name")
        viewModelScope.launch {
            mutable.update { it.copy(busy = true, error = null) }
            try {
                block()
            } catch (failure: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not shown to the user as an error.
                throw failure
            } catch (failure: Exception) {
                mutable.update {
                    it.copy(
                        error = failure.message
                            ?: "Couldn't complete this review. Your values are retained.",
                    )
                }
            } finally {
                // Runs on success, failure and cancellation, so busy is always cleared.
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    fun refresh() = action("refresh") {
        val snapshot = repository.detailManagementSnapshot(itemId)
        mutable.update { it.copy(snapshot = snapshot) }
    }

    fun candidates(source: DetailProjectionRow) = action("candidates") {
        // A source with no detailId throws here; action catches it and shows this message as the
        // error.
        val detailId = checkNotNull(source.detailId) { "Choose an existing extra Detail." }
        val found = repository.promotionCandidates(itemId, detailId)
        mutable.update {
            it.copy(
                source = source,
                candidates = found,
                selections = emptyList(),
                recommended = false,
                review = null,
            )
        }
    }

    fun recommended(value: Boolean) {
        if (!mutable.value.busy && mutable.value.source != null) mutable.update { it.copy(recommended = value) }
    }

    /**
     * Unlike the loaders, select runs outside action, so a failed require or checkNotNull throws
     * straight to the caller.
     */
    fun select(candidate: DetailPromotionCandidate, choiceId: String?) {
        val current = mutable.value
        if (current.busy || candidate !in current.candidates) return
        val source = checkNotNull(current.source)
        require(candidate.row.accepts(source)) { "This extra Detail is not compatible." }
        // For a Choice source, the choiceId must match a choice whose retired flag is not true; a
        // null retired counts as available.
        if (source.control == DetailControl.Choice) {
            require(source.choices.any { it.id.value == choiceId && it.retired != true }) {
                "Choose an available destination Choice."
            }
        } else {
            require(choiceId == null) { "Only Choice Details accept a Choice mapping." }
        }
        val detailId = checkNotNull(candidate.row.detailId)
        val selection = DetailPromotionSelection(candidate.itemId, detailId, choiceId)
        // Selections are keyed by itemId, so a second selection for the same item replaces the
        // first instead of adding another entry.
        mutable.update {
            it.copy(selections = it.selections.filterNot { selected ->
                selected.itemId == candidate.itemId
            } + selection)
        }
    }

    fun unselect(candidate: DetailPromotionCandidate) {
        if (!mutable.value.busy && candidate in mutable.value.candidates) mutable.update {
            it.copy(selections = it.selections.filterNot { selected ->
                selected.itemId == candidate.itemId
            })
        }
    }

    private fun showReview(review: DetailManagementReview) {
        // Written before the state update so the saved copy matches the review being shown.
        savedState[REVIEW_STATE] = DetailManagementCodec.retainReview(review)
        mutable.update { it.copy(review = review) }
    }

    fun promotion() = action("previewPromotion") {
        // Selections and recommended are read when the block runs, not when promotion is called.
        val source = checkNotNull(mutable.value.source)
        showReview(
            repository.reviewPromotion(
                itemId,
                checkNotNull(source.detailId),
                mutable.value.selections,
                mutable.value.recommended,
            ),
        )
    }

    fun retirement(definitionId: String) = action("previewRetirement") {
        showReview(repository.reviewRetirement(definitionId))
    }

    fun choice(definitionId: String, choiceId: String, label: String?) = action("previewChoice") {
        showReview(repository.reviewChoice(definitionId, choiceId, label))
    }

    fun cancelReview() {
        // Logged even when the cancel is then ignored because an operation is running.
        session.action("detailManagement.cancelReview")
        if (mutable.value.busy) return
        savedState.remove<String>(REVIEW_STATE)
        mutable.update {
            it.copy(
                source = null,
                candidates = emptyList(),
                selections = emptyList(),
                recommended = false,
                review = null,
                error = null,
            )
        }
    }

    fun save() = action("confirm") {
        val review = checkNotNull(mutable.value.review)
        // If the save throws, the review stays in both state and saved state, so the user can try
        // again.
        repository.saveDetailReview(review)
        savedState.remove<String>(REVIEW_STATE)
        // Reloaded after the save so the screen shows the stored result.
        val snapshot = repository.detailManagementSnapshot(itemId)
        mutable.update {
            it.copy(
                snapshot = snapshot,
                source = null,
                candidates = emptyList(),
                selections = emptyList(),
                recommended = false,
                review = null,
            )
        }
    }

    private companion object {
        const val REVIEW_STATE = "detail_review"
    }
}
