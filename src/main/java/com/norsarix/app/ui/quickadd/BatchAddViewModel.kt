package com.norsarix.app.ui.quickadd

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norsarix.app.ai.AiAccessWorkflow
import com.norsarix.app.ai.RetainedBatchEditor
import com.norsarix.app.batch.BatchAction
import com.norsarix.app.batch.BatchFilingSession
import com.norsarix.app.batch.ShotStatus
import com.norsarix.app.data.model.RetainedAddFlow
import com.norsarix.app.data.model.RetainedAddTarget
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.ui.navigation.BatchInventorizeDestination
import com.norsarix.app.ui.navigation.RetainedAddDestination
import com.norsarix.storage.Store
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class BatchAddViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    repositoryInput: InventorRepository,
    val telemetry: ClientTelemetry,
) : ViewModel() {
    val repository: InventorRepository = repositoryInput.forSelectedInventory()
    private val aiAccess = AiAccessWorkflow(this.repository, viewModelScope)
    private var parentId = BatchInventorizeDestination.targetOrNull(savedStateHandle)?.itemId
    private val resumeHandle = RetainedAddDestination.targetOrNull(savedStateHandle, RetainedAddFlow.Batch)?.handle
    private val recovery = BatchAddSavedState(savedStateHandle)
    private val restored = recovery.read()
    /**
     * The saved-state handle wins over the navigation handle, so recreation after process death
     * reopens the same draft; a fresh id is used only when neither exists.
     */
    val handle: String = (restored.handle ?: resumeHandle ?: Store.id()).also(recovery::retainHandle)

    private var sessionModel = BatchFilingSession(parentId)
    private val queue = Mutex()
    private var finishing = false
    private val _uiState = MutableStateFlow(
        BatchAddUiState(session = sessionModel.snapshot()),
    )
    val uiState: StateFlow<BatchAddUiState> = _uiState.asStateFlow()

    init {
        enqueue("load") {
            try {
                if (resumeHandle == null) repository.beginBatchDraft(handle, parentId, sessionModel.serialize())
                else repository.retainedAdd(RetainedAddTarget(RetainedAddFlow.Batch, handle))
                val retained = repository.batchDraft(handle)
                // The draft's parent replaces the navigation argument, since a resumed draft may
                // belong to another parent.
                parentId = retained.parentId
                // Stored photos are fetched before restore so each retained shot gets its stored
                // photo, and the snapshot's own photo is kept when none was found.
                val photos = retained.retainedShotIds.associateWith { repository.batchShotPhoto(handle, it) }
                sessionModel = BatchFilingSession.restore(retained.snapshot) { id, original ->
                    photos[id] ?: original
                }
                // This runs after restore because restore replaces sessionModel, and an earlier
                // starting place would be lost.
                parentId?.let { parent ->
                    repository.retainedStartingPlace(parent)?.let { target ->
                        sessionModel.apply(
                            BatchAction.SetStartingPlace(
                                parent,
                                target.name,
                                repository.getItemPath(parent).joinToString(" / ") { it.name },
                            ),
                        )
                    }
                }
                // Discarded shots are skipped, so only live shots are recovered.
                sessionModel.snapshot().shots.filter { it.status != ShotStatus.Discarded }
                    .forEach { shot -> recover(shot.id) }
                val retainedEditor = when (val editor = retained.editor) {
                    RetainedBatchEditor.Closed -> null
                    // When the draft recorded no editor state, the shot id kept in saved state
                    // decides which editor reopens.
                    RetainedBatchEditor.Unrecorded -> restored.editorShotId
                    is RetainedBatchEditor.Open -> editor.shotId
                }
                retainedEditor?.let { restoreEditor(it) }
                restored.correctionShotId?.let { restoreCorrection(it) }
                flush(false)
                loadParents()
                _uiState.update { it.copy(types = repository.getTypes().sortedBy { type -> type.name }) }
            } finally {
                // This runs in finally so loading clears even when a load step throws.
                _uiState.update { it.copy(loading = false) }
                publish()
            }
        }
        viewModelScope.launch {
            uiState.collect { }
        }
    }

}
