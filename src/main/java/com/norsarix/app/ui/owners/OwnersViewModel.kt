/*
 * Drives the owners screen from the owner directory of the selected inventory, loading it at start
 * and again each time the data change notifier emits. Add, rename, make-default and delete each
 * prepare a request, store it in the UI state as submitted or unconfirmed, and write the state to
 * the saved state handle before submitting it. That keeps the request in saved state while the
 * call is in flight, so a later attempt resends the same request rather than preparing a new one.
 * On failure the request is kept for retry unless the mapped problem has a recorded result: then
 * it is dropped, a toast is shown and the list reloads. The isSaving, unconfirmed-action and
 * recovery flags guard most entry points.
 */
package com.norsarix.app.ui.owners

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import com.norsarix.app.data.model.Owner
import com.norsarix.app.data.repository.DataChangeNotifier
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.session.session
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.reconciliation.OwnerId

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loading, list, error, toast and isSaving all start at their defaults, so a restored pending
 * request is never shown as saving.
 */
internal fun OwnersSavedState.toUiState(): OwnersUiState {
    val state = OwnersUiState(
        addDraft = add.draft,
        showAdd = add.isOpen,
        submittedAdd = add.submitted,
        addRecoveryBlocked = add.recoveryBlocked,
        renameId = rename.ownerId.takeIf { rename.isOpen },
        renameDraft = rename.draft,
        submittedRename = rename.submitted,
        renameRecoveryBlocked = rename.recoveryBlocked,
        unconfirmedAction = action.submitted,
        actionRecoveryBlocked = action.recoveryBlocked,
    )
    // The open form shows a blocked recovery first, else an unconfirmed submission.
    val formError = when {
        // Add wins when both forms were open. For example, a restored open add form with a
        // submitted request and no blocked flag shows AddNotConfirmed.
        state.showAdd -> state.recoveryProblem
            ?: state.submittedAdd?.let { OwnerProblem.AddNotConfirmed }
        state.renameId != null -> state.recoveryProblem
            ?: state.submittedRename?.let { OwnerProblem.RenameNotConfirmed }
        else -> null
    }
    return state.copy(dialogError = formError)
}

@HiltViewModel
class OwnersViewModel @Inject constructor(
    repository: InventorRepository,
    dataChangeNotifier: DataChangeNotifier,
    private val telemetry: ClientTelemetry,
    private val savedState: SavedStateHandle = SavedStateHandle(),
) : ViewModel() {
    /**
     * The directory's scope keys the saved state, both on read and on every write in
     * rememberState.
     */
    private val owners = repository.forSelectedInventory().getOwnerDirectory()
    private val restored = OwnersSavedStateCodec.read(savedState, owners.scope)
    private val _uiState = MutableStateFlow(restored.toUiState())
    val uiState: StateFlow<OwnersUiState> = _uiState.asStateFlow()

    /**
     * The first load runs at once, then one more load per change emission for as long as
     * viewModelScope lives.
     */
    init {
        load()
        viewModelScope.launch {
            dataChangeNotifier.changes.collect { load() }
        }
    }

    /**
     * Each call launches its own coroutine, so loads can overlap and the last one to finish writes
     * the list.
     */
    fun load() {
        viewModelScope.launch {
            // The spinner only shows when no owners are loaded yet, so a refresh keeps the current
            // list on screen. The old error is cleared first.
            _uiState.update { it.copy(loading = it.owners.isEmpty(), error = null) }
            try {
                val snapshot = owners.all()
                _uiState.update { it.copy(owners = snapshot, loading = false) }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                telemetry.handledException(failure)
                _uiState.update {
                    it.copy(
                        loading = false,
                        error = ownerProblem(failure, OwnerProblem.LoadFailed),
                    )
                }
            }
        }
    }

    /**
     * Refused while a recovery is blocked or a default or delete action is still unconfirmed.
     */
    fun showAdd() {
        if (_uiState.value.ownerChangesBlocked || _uiState.value.unconfirmedAction != null) return
        session.action("owners.showAdd")
        _uiState.update {
            val retry = it.submittedAdd != null
            it.copy(
                showAdd = true,
                addDraft = it.submittedAdd?.change?.name.orEmpty(),
                dialogError = when {
                    it.addRecoveryBlocked -> OwnerProblem.AddRecoveryUnavailable
                    retry -> OwnerProblem.AddNotConfirmed
                    else -> null
                },
            )
        }
        rememberState()
    }

    /**
     * Closing keeps submittedAdd, so a pending add comes back the next time the form opens.
     */
    fun dismissAdd() {
        if (_uiState.value.isSaving) return
        _uiState.update { it.copy(showAdd = false, dialogError = null) }
        rememberState()
    }

    fun setAddDraft(name: String) {
        // The draft is frozen once a request is submitted, so a retry always matches the name on
        // screen.
        if (_uiState.value.isSaving || _uiState.value.submittedAdd != null || _uiState.value.ownerChangesBlocked) return
        _uiState.update { it.copy(addDraft = name, dialogError = null) }
        rememberState()
    }

    fun saveAdd() {
        val name = _uiState.value.addDraft.trim()
        if (name.isBlank() || _uiState.value.isSaving || _uiState.value.ownerChangesBlocked) return
        // A stored request is reused as it is. Only a first attempt prepares a new one, and it is
        // put into the state before anything is written.
        val request = _uiState.value.submittedAdd ?: owners.prepareCreation(name).also { prepared ->
            _uiState.update { it.copy(submittedAdd = prepared) }
        }
        // Written before the call starts, so the request is in saved state while it is in flight.
        // isSaving itself is never saved.
        rememberState()
        _uiState.update { it.copy(dialogError = null, isSaving = true) }
        session.action("owners.add", "name" to name)
        viewModelScope.launch {
            try {
                owners.submit(request)
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        showAdd = false,
                        addDraft = "",
                        submittedAdd = null,
                    )
                }
                // Saved again after clearing submittedAdd, so a restore does not bring back a
                // request that has already succeeded.
                rememberState()
                load()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                telemetry.handledException(failure)
                val problem = ownerProblem(failure, OwnerProblem.AddNotConfirmed)
                // A problem with a recorded result is treated as final: the form is cleared and
                // the problem goes to a toast. Otherwise the form stays open and keeps the request
                // for retry.
                _uiState.update { state ->
                    if (problem.hasRecordedResult) {
                        state.copy(
                            isSaving = false,
                            showAdd = false,
                            addDraft = "",
                            submittedAdd = null,
                            dialogError = null,
                            toast = problem,
                        )
                    } else {
                        state.copy(isSaving = false, dialogError = problem)
                    }
                }
                rememberState()
                // Only a final outcome can have changed the list, so only that case reloads.
                if (problem.hasRecordedResult) load()
            }
        }
    }

    /**
     * A pending rename comes before the row that was tapped. For example, tapping owner B while a
     * rename of A is unconfirmed reopens the form for A with the name that was submitted.
     */
    fun showRename(owner: Owner) {
        if (_uiState.value.ownerChangesBlocked || _uiState.value.unconfirmedAction != null) return
        session.action("owners.showRename", "ownerId" to owner.id)
        _uiState.update {
            val retryId = it.submittedRename?.change?.ownerId
            val retryName = it.submittedRename?.change?.name
            it.copy(
                renameId = retryId ?: OwnerId(owner.id),
                renameDraft = retryName ?: owner.name,
                dialogError = when {
                    it.renameRecoveryBlocked -> OwnerProblem.RenameRecoveryUnavailable
                    it.submittedRename != null -> OwnerProblem.RenameNotConfirmed
                    else -> null
                },
            )
        }
        rememberState()
    }

    fun dismissRename() {
        if (_uiState.value.isSaving) return
        _uiState.update { it.copy(renameId = null, dialogError = null) }
        rememberState()
    }

    /**
     * Does nothing unless a rename is pending, and it always shows RenameNotConfirmed.
     */
    fun openRenameRecovery() {
        val recovered = _uiState.value.submittedRename ?: return
        session.action("owners.openRenameRecovery", "ownerId" to recovered.change.ownerId)
        _uiState.update {
            it.copy(
                renameId = recovered.change.ownerId,
                renameDraft = recovered.change.name,
                dialogError = OwnerProblem.RenameNotConfirmed,
            )
        }
        rememberState()
    }

    fun setRenameDraft(name: String) {
        if (_uiState.value.isSaving || _uiState.value.submittedRename != null || _uiState.value.ownerChangesBlocked) return
        _uiState.update { it.copy(renameDraft = name, dialogError = null) }
        rememberState()
    }

    fun saveRename() {
        // Needs an open rename form. When a rename is pending, showRename has set renameId to that
        // rename's owner.
        val id = _uiState.value.renameId ?: return
        val name = _uiState.value.renameDraft.trim()
        if (name.isBlank() || _uiState.value.isSaving || _uiState.value.ownerChangesBlocked) return
        // As in saveAdd, the pending request is reused so that a retry resends the identical
        // change.
        val request = _uiState.value.submittedRename ?: owners.prepareRename(id, name).also { prepared ->
            _uiState.update { it.copy(submittedRename = prepared) }
        }
        rememberState()
        _uiState.update { it.copy(dialogError = null, isSaving = true) }
        session.action("owners.rename", "ownerId" to id)
        viewModelScope.launch {
            try {
                owners.submit(request)
                _uiState.update {
                    // Success closes the form and clears the pending rename.
                    it.copy(isSaving = false, renameId = null, submittedRename = null)
                }
                rememberState()
                load()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                telemetry.handledException(failure)
                val problem = ownerProblem(failure, OwnerProblem.RenameNotConfirmed)
                // Same split as in saveAdd: a recorded result closes the form and shows a toast,
                // anything else keeps the request in the open form.
                _uiState.update { state ->
                    if (problem.hasRecordedResult) {
                        state.copy(
                            isSaving = false,
                            renameId = null,
                            submittedRename = null,
                            dialogError = null,
                            toast = problem,
                        )
                    } else {
                        state.copy(isSaving = false, dialogError = problem)
                    }
                }
                rememberState()
                if (problem.hasRecordedResult) load()
            }
        }
    }

    /**
     * The unconfirmed-action guard means at most one default or delete action is pending at a
     * time.
     */
    fun markDefault(ownerId: OwnerId) {
        if (_uiState.value.isSaving || _uiState.value.unconfirmedAction != null || _uiState.value.ownerChangesBlocked) return
        session.action("owners.markDefault", "ownerId" to ownerId)
        submitOwnerAction(
            UnconfirmedOwnerAction.MakeDefault(owners.prepareDefault(ownerId)),
            OwnerProblem.DefaultNotConfirmed,
        )
    }

    fun delete(ownerId: OwnerId) {
        if (_uiState.value.isSaving || _uiState.value.unconfirmedAction != null || _uiState.value.ownerChangesBlocked) return
        session.action("owners.delete", "ownerId" to ownerId)
        submitOwnerAction(
            UnconfirmedOwnerAction.Delete(owners.prepareDeletion(ownerId)),
            OwnerProblem.DeleteNotConfirmed,
        )
    }

    /**
     * Resends the stored action unchanged, using the fallback that matches its kind. Only isSaving
     * is checked here.
     */
    fun retryOwnerAction() {
        val action = _uiState.value.unconfirmedAction?.takeIf { !_uiState.value.isSaving } ?: return
        session.action("owners.retryAction", "ownerId" to action.request.change.ownerId)
        val fallback = when (action) {
            is UnconfirmedOwnerAction.MakeDefault -> OwnerProblem.DefaultNotConfirmed
            is UnconfirmedOwnerAction.Delete -> OwnerProblem.DeleteNotConfirmed
        }
        submitOwnerAction(action, fallback)
    }

    /**
     * These actions have no form, so a failure always shows as a toast. The action stays
     * unconfirmed unless the problem has a recorded result, and while it does it blocks further
     * default or delete calls and both forms.
     */
    private fun submitOwnerAction(action: UnconfirmedOwnerAction, fallback: OwnerProblem) {
        _uiState.update {
            it.copy(
                isSaving = true,
                unconfirmedAction = action,
            )
        }
        // Saved before the call, so the pending action can be restored while the call is in
        // flight.
        rememberState()
        viewModelScope.launch {
            try {
                owners.submit(action.request)
                _uiState.update { it.copy(isSaving = false, unconfirmedAction = null) }
                rememberState()
                load()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                telemetry.handledException(failure)
                val problem = ownerProblem(failure, fallback)
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        toast = problem,
                        unconfirmedAction = if (problem.hasRecordedResult) null else action,
                    )
                }
                rememberState()
                if (problem.hasRecordedResult) load()
            }
        }
    }

    /**
     * The toast is not part of the saved state, so clearing it needs no write.
     */
    fun consumeToast() {
        _uiState.update { it.copy(toast = null) }
    }

    // Keeps open dialogs and pending requests in the saved state handle.
    private fun rememberState() {
        val current = _uiState.value
        // Nothing is written while any recovery flag is set, so the saved entry stays as it was
        // restored.
        if (current.ownerChangesBlocked) return
        // A pending rename's owner is saved even while the form is closed. That is why toUiState
        // only uses it when isOpen is set.
        val renameOwnerId = current.submittedRename?.change?.ownerId ?: current.renameId
        OwnersSavedStateCodec.write(
            saved = savedState,
            scope = owners.scope,
            state = OwnersSavedState(
                add = AddOwnerState(
                    isOpen = current.showAdd,
                    draft = current.addDraft,
                    submitted = current.submittedAdd,
                ),
                rename = RenameOwnerState(
                    isOpen = current.renameId != null,
                    ownerId = renameOwnerId,
                    draft = current.renameDraft,
                    submitted = current.submittedRename,
                ),
                action = OwnerActionState(current.unconfirmedAction),
            ),
        )
    }
}
