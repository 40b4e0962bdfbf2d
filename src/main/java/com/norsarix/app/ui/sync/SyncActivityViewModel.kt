/*
 * Keeps one state flow describing sync activity for the selected inventory, reloading it from the
 * local store on the IO dispatcher whenever the catalog scope changes, a data change is announced,
 * or an action finishes. User actions pass through a single busy gate. The gate clears any error,
 * runs the work, sends a change or local-intent notification on success, and then always clears
 * busy and refreshes. Coordinator reports only replace the phase, matched against the inventory
 * selected at that moment.
 */
package com.norsarix.app.ui.sync

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.norsarix.app.data.repository.DataChangeNotifier
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.data.repository.InventoryCatalog
import com.norsarix.app.sync.SyncCoordinator
import com.norsarix.app.ui.correction.CorrectionWorkflow
import com.norsarix.storage.ReplicaProgress
import com.norsarix.storage.Store
import com.norsarix.storage.cloudInventories
import com.norsarix.storage.confirmCancellation
import com.norsarix.storage.dismissActivity
import com.norsarix.storage.pendingSyncProgress
import com.norsarix.storage.reviewCancellation
import com.norsarix.storage.saveReplacement
import com.norsarix.storage.syncActivity
import com.norsarix.sync.SyncPhase
import dagger.hilt.android.lifecycle.HiltViewModel

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

@HiltViewModel
class SyncActivityViewModel @Inject constructor(
    private val catalog: InventoryCatalog,
    private val coordinator: SyncCoordinator,
    private val changes: DataChangeNotifier,
    repository: InventorRepository,
    saved: SavedStateHandle,
) : ViewModel() {
    private val mutable = MutableStateFlow(SyncActivityState())
    val state: StateFlow<SyncActivityState> = mutable.asStateFlow()
    val correction = CorrectionWorkflow(repository.forSelectedInventory(), saved, viewModelScope, ::refresh)

    init {
        coordinator.start()
        viewModelScope.launch {
            // distinctUntilChanged limits reloads to real scope changes. A null scope is ignored
            // and leaves the old data and error in place. A new non-null scope clears the error
            // first, so a failure message from the previous inventory does not linger.
            catalog.state.map { it.scope }.distinctUntilChanged().collect { scope ->
                if (scope != null) { mutable.update { it.copy(error = null) }; refresh() }
            }
        }
        // Every notification triggers a reload, including those sent by action, so a successful
        // action reloads once here and once in its finally block.
        viewModelScope.launch { changes.changes.collect { refresh() } }
        viewModelScope.launch {
            coordinator.reports.collect { reports ->
                mutable.update { state ->
                    val selected = catalog.state.value.selected
                    // When nothing is selected or no report matches, the phase becomes null here,
                    // whereas refresh keeps the previous phase in that case.
                    val report = reports.firstOrNull { it.inventory == selected?.id }
                    state.copy(phase = report?.phase)
                }
            }
        }
    }

    /**
     * Runs the block on the IO dispatcher against the current scope. checkNotNull throws
     * IllegalStateException when there is no scope, and refresh and action turn that into their
     * error messages.
     */
    private suspend fun <T> local(block: (Store, person: String, inventory: String) -> T): T = withContext(Dispatchers.IO) {
        val adapter = catalog.local
        val scope = checkNotNull(catalog.state.value.scope)
        adapter.checkScope(scope)
        block(adapter.store, adapter.personFor(scope.inventoryId), scope.inventoryId)
    }

    fun refresh() {
        // Without a scope it returns before launching, so no error is shown and the state is left
        // untouched.
        catalog.state.value.scope ?: return
        viewModelScope.launch {
            // The imported java.util.concurrent.CancellationException is the type coroutines use
            // for cancellation, so it is rethrown and the job still stops. Any other exception
            // becomes the unavailable message.
            try {
                val incoming = local { store, person, inventory ->
                    val activity = SyncActivityCodec.activity(store.syncActivity(person, inventory))
                    val snapshot = SyncActivityCodec.inventory(store.inventorySnapshot(person, inventory))
                    val cursor = SyncActivityCodec.checkpoint(store.replicaCheckpoint(person, inventory))
                    val notices = activity.notices
                    val drafts = activity.drafts
                    val known = store.cloudInventories(person).contains(inventory)
                    // The activity's waitingForUpdate flag overrides the stored progress. If the
                    // store reports no progress, the phase is null, and the update below then
                    // keeps the last known phase.
                    val phase = if (activity.waitingForUpdate) SyncPhase.WaitingForUpdate else when (store.pendingSyncProgress(person, inventory)) {
                        null -> null; ReplicaProgress.Ready -> SyncPhase.UpToDate; ReplicaProgress.WaitingForUpdate -> SyncPhase.WaitingForUpdate
                        ReplicaProgress.WaitingForHistory -> SyncPhase.WaitingForHistory
                    }
                    SyncActivityState(phase = phase, inventory = snapshot, checkpoint = cursor, activity = notices, drafts = drafts, cloud = known)
                }
                // A missing phase keeps the last known one; busy and error stay as they are.
                mutable.update { it.copy(inventory = incoming.inventory, checkpoint = incoming.checkpoint, phase = incoming.phase ?: it.phase, activity = incoming.activity, drafts = incoming.drafts, cloud = incoming.cloud) }
            } catch (error: CancellationException) { throw error } catch (_: Exception) { mutable.update { it.copy(error = "This Inventory is unavailable. Your pending work has been retained.") } }
        }
    }

    fun synchronize() = action { coordinator.synchronize() }

    private fun action(queuesIntent: Boolean = false, block: suspend () -> Unit) {
        // The busy check runs on the caller's thread before anything launches, so a second action
        // started while one is running is silently dropped.
        if (mutable.value.busy) return
        viewModelScope.launch {
            mutable.update { it.copy(busy = true, error = null) }
            // The finally block runs even after failure or cancellation, so busy is always reset
            // and the data reloaded.
            try {
                // Notifications are sent only when the block completes. queuesIntent picks
                // notifyLocalIntent over notifyChanged.
                try { block(); if (queuesIntent) changes.notifyLocalIntent() else changes.notifyChanged() }
                catch (error: CancellationException) { throw error }
                catch (_: Exception) { mutable.update { it.copy(error = "Couldn't complete this change. The original values are still saved. Review the current Inventory and try again.") } }
            } finally { mutable.update { it.copy(busy = false) }; refresh() }
        }
    }

    fun dismiss(id: String) = action { local { store, person, inventory -> store.dismissActivity(person, inventory, id) } }

    /**
     * This call is neither gated by busy nor caught, so a missing scope or a store failure reaches
     * the caller as an exception.
     */
    suspend fun review(id: String): SyncCancellationReview = local { store, person, inventory ->
        SyncActivityCodec.cancellationReview(store.reviewCancellation(person, inventory, id, Store.id()))
    }

    /**
     * Goes through action with queuesIntent set, so success sends a local intent rather than a
     * plain change notice.
     */
    fun cancel(review: SyncCancellationReview) = action(queuesIntent = true) {
        local { store, person, inventory -> store.confirmCancellation(person, inventory, SyncActivityCodec.storageReview(review)) }
    }

    fun save(draft: SyncReplacementDraft, actionId: String, body: SyncIntentBody) = action(queuesIntent = true) {
        local { store, person, inventory -> store.saveReplacement(person, inventory, SyncActivityCodec.storageDraft(draft), actionId, SyncActivityCodec.encode(body)) }
    }
}
