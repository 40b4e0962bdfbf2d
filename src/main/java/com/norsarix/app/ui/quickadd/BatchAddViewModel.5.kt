package com.norsarix.app.ui.quickadd

import androidx.lifecycle.ViewModel
import com.norsarix.app.ai.AddCorrectionMapping
import com.norsarix.app.batch.BatchFilingSession
import com.norsarix.app.batch.ShotStatus
import com.norsarix.app.data.repository.InventorRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class BatchAddViewModel : ViewModel() {
    private lateinit var repository: InventorRepository
    private lateinit var recovery: BatchAddSavedState
    private lateinit var handle: String
    private lateinit var sessionModel: BatchFilingSession
    private lateinit var _uiState: MutableStateFlow<BatchAddUiState>

    fun reviewKind(shotId: String?, kind: String?) {
        enqueue(action = "openKindReview") {
            if (hasOpenReview()) return@enqueue
            // Pending edits are flushed first so the snapshot and the stored items reflect them.
            flush()
            val shot = sessionModel.snapshot().openShot ?: return@enqueue
            // Stale requests are ignored: the shot must still be open and Ready.
            if (shot.id != shotId || shot.status != ShotStatus.Ready) return@enqueue
            // single() throws unless exactly one document comes back.
            val document = repository.prepareAiItems(shot.id).single()
            check(value = document.conflicts.isEmpty()) { "Choose the conflicting values first." }
            val itemId = document.item.id
            // An existing correction is reused as is; only a fresh one saves the shot and picks a
            // type.
            if (!document.hasCorrection) {
                val fields = shotFields(document, shot)
                // The item is retained with the serialized session before the correction starts,
                // so recovery can find it.
                repository.retainBatchItem(handle = handle, shotId = shot.id, fields = fields, crop = shotCrop(shot), session = sessionModel.serialize())
                val types = repository.getTypes()
                _uiState.update { it.copy(types = types) }
                // Prefer the requested kind, then the shot's own type, then the first known type.
                val target = types.find { type -> type.id == (kind ?: shot.typeId) } ?: types.firstOrNull() ?: error("Required value was null.")
                repository.beginAddCorrection(itemId = itemId, typeId = target.id)
            }
            recovery.retainCorrection(shotId = shot.id)
            restoreCorrection(shotId = shot.id)
            refreshReview()
            publish()
        }
    }

    private suspend fun restoreCorrection(shotId: String) {
        val shot = sessionModel.snapshot().openShot ?: return
        if (shot.id != shotId || shot.status != ShotStatus.Ready) return
        val document = repository.prepareAiItems(shot.id).single()
        // With no correction left, the recovery marker and the shown correction are cleared
        // together.
        if (!document.hasCorrection) {
            recovery.retainCorrection(shotId = null)
            _uiState.update { it.copy(correction = null) }
            return
        }
        val snapshot = repository.addCorrection(itemId = document.item.id)
        _uiState.update { it.copy(correction = snapshot) }
    }

    /**
     * Yields the item id only while the review targets this shot, that shot is still the open one,
     * and the loaded correction is for the same item; otherwise null.
     */
    private fun correctionItem(shotId: String): String? = _uiState.value.review
        ?.takeIf { current ->
            current.shotId == shotId && sessionModel.snapshot().openId == shotId
        }?.itemId?.takeIf { itemId -> _uiState.value.correction?.itemId == itemId }

    fun correctionKind(shotId: String, kind: String) {
        changeCorrection(shotId = shotId, action = "reviewKind") { id ->
            val snapshot = repository.chooseAddCorrectionKind(itemId = id, typeId = kind)
            snapshot
        }
    }

    fun correctionMapping(shotId: String, mapping: AddCorrectionMapping) {
        changeCorrection(shotId = shotId, action = "reviewMapping") { id ->
            val snapshot = repository.changeAddCorrectionMapping(itemId = id, mapping = mapping)
            snapshot
        }
    }

    fun correctionLocation(shotId: String, parentId: String?) {
        changeCorrection(shotId = shotId, action = "reviewLocation") { id ->
            val snapshot = repository.changeAddCorrectionLocation(itemId = id, parentId = parentId)
            snapshot
        }
    }
}
