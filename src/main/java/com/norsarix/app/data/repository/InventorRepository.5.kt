package com.norsarix.app.data.repository

import com.norsarix.app.ai.AiAction
import com.norsarix.app.ai.AiFailure
import com.norsarix.app.ai.AiHttpCodec
import com.norsarix.app.ai.AiJson
import com.norsarix.app.ai.AiResult
import com.norsarix.app.ai.AiRole
import com.norsarix.app.ai.RefinementContext
import com.norsarix.app.ai.RetainedAddDraftCodec
import com.norsarix.app.ai.RetainedAnalysisDraftCodec
import com.norsarix.app.ai.RetainedRefinementStatus
import com.norsarix.storage.analysisDraft
import com.norsarix.storage.analysisItems
import com.norsarix.storage.applyAddCorrection
import com.norsarix.storage.applyBatchCorrection
import com.norsarix.storage.beginAnalysisRefinement
import com.norsarix.storage.cancelAddCorrection
import com.norsarix.storage.changeAddCorrectionLocation
import com.norsarix.storage.recordAnalysisRefinement
import com.norsarix.storage.retainAnalysisRefinementText
import com.norsarix.storage.useAnalysisRefinement
import com.norsarix.storage.AnalysisRefinementRequest
import com.norsarix.storage.AnalysisTurn
import com.norsarix.storage.AnalysisTurnRole
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Part 5 of the InventorRepository class: the analysis-add corrections,
// batch corrections, AI refinement text, and the refine and use steps of AI suggestions.
// Members used here but declared in other parts:
//   private val local: LocalInventories
//   suspend fun requestAi(action: AiAction, request: AiRequest): AiResult
//   private fun aiProposals(draft: RetainedAnalysisDraft, result: AiResult): List<AnalysisProposal>
//   private fun inventoryId(): String
@Singleton
class InventorRepository {

    suspend fun changeAddCorrectionLocation(handle: String, parentId: String?): Unit = withContext(Dispatchers.IO) {
        val service = local.let { adapter ->
            adapter.store to adapter.personFor(inventoryId())
        }
        changeAddCorrectionLocation(service.first, service.second, inventoryId(), handle, parentId)
    }

    suspend fun applyAddCorrection(handle: String): Unit = withContext(Dispatchers.IO) {
        val service = local.let { adapter ->
            adapter.store to adapter.personFor(inventoryId())
        }
        applyAddCorrection(service.first, service.second, inventoryId(), handle)
    }

    suspend fun applyBatchCorrection(batch: String, shot: String, snapshot: String?): Unit = withContext(Dispatchers.IO) {
        val service = local.let { adapter ->
            adapter.store to adapter.personFor(inventoryId())
        }
        applyBatchCorrection(service.first, service.second, inventoryId(), batch, shot, snapshot)
    }

    suspend fun cancelAddCorrection(handle: String): Unit = withContext(Dispatchers.IO) {
        val service = local.let { adapter ->
            adapter.store to adapter.personFor(inventoryId())
        }
        cancelAddCorrection(service.first, service.second, inventoryId(), handle)
    }

    suspend fun retainAiRefinementText(handle: String, text: String): Unit = withContext(Dispatchers.IO) {
        val service = local.let { adapter ->
            adapter.store to adapter.personFor(inventoryId())
        }
        retainAnalysisRefinementText(service.first, service.second, inventoryId(), handle, text)
    }

    suspend fun refineAiDraft(handle: String): AiResult = withContext(Dispatchers.IO) {
        val service = local.let { adapter ->
            adapter.store to adapter.personFor(inventoryId())
        }
        val store = service.first
        val person = service.second
        val inventory = inventoryId()
        val rawDraft = analysisDraft(store, person, inventory, handle)
        val draft = RetainedAnalysisDraftCodec.decode(rawDraft)
        // An existing refinement is resumed unless it was already applied, so a retry after a
        // failure or restart reuses its id and request instead of starting a new one.
        val refinement = draft.refinement?.takeIf { record -> record.status != RetainedRefinementStatus.Applied }
            ?: run {
                val image = RetainedAddDraftCodec.decodeDocuments(analysisItems(store, person, inventory, handle))
                val base = draft.request
                val refinementRequest = base.copy(
                    history = RefinementContext.history(draft.history, image),
                    message = draft.refinementText.trim(),
                )
                // Any role other than User is stored as Assistant.
                val commandHistory = refinementRequest.history.map { turn ->
                    AnalysisTurn(if (turn.role == AiRole.User) AnalysisTurnRole.User else AnalysisTurnRole.Assistant, turn.content)
                }
                RetainedAnalysisDraftCodec.decodeRefinement(
                    beginAnalysisRefinement(
                        store,
                        person,
                        inventory,
                        handle,
                        refinementRequest.run {
                            // message was set from the trimmed refinement text just above, so this
                            // check cannot fail here.
                            AnalysisRefinementRequest(imageBase64, parentId, commandHistory, checkNotNull(message))
                        },
                    ),
                )
            }
        // A Ready refinement already has its result recorded, so it is returned without calling
        // the AI again.
        if (refinement.status == RetainedRefinementStatus.Ready) {
            return@withContext checkNotNull(refinement.result)
        }
        try {
            val outcome = requestAi(AiAction.Refine, refinement.request)
            // The result is recorded against this refinement's id before it is returned, so a
            // later call finds it Ready.
            recordAnalysisRefinement(store, person, inventory, handle, refinement.id, AiJson.encode(AiHttpCodec.encodeResult(outcome)))
            outcome
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // An AiFailure's own explanation is preferred; any other exception records the generic
            // message.
            val explanation = (cause as? AiFailure)?.access?.explanation
                ?: "Refinement failed. Your current suggestions are retained; retry when ready."
            try {
                recordAnalysisRefinement(store, person, inventory, handle, refinement.id, null, explanation)
            } catch (_: Exception) {
                // A failure to record is ignored so the original failure is rethrown.
            }
            // The caller always sees the original exception, whether or not the failure was
            // recorded.
            throw cause
        }
    }

    suspend fun useAiRefinement(handle: String): Unit = withContext(Dispatchers.IO) {
        val service = local.let { adapter ->
            adapter.store to adapter.personFor(inventoryId())
        }
        val store = service.first
        val person = service.second
        val inventory = inventoryId()
        val draft = RetainedAnalysisDraftCodec.decode(analysisDraft(store, person, inventory, handle))
        // Using a refinement requires one to exist; otherwise this throws IllegalStateException.
        val refinement = checkNotNull(draft.refinement)
        // Repeating the call after it has been applied does nothing.
        if (refinement.status == RetainedRefinementStatus.Applied) return@withContext
        // Any status other than Ready or Applied means the AI request has not finished, so the
        // suggestions are left unchanged.
        check(refinement.status == RetainedRefinementStatus.Ready) { "Wait for the refinement before replacing suggestions." }
        val outcome = checkNotNull(refinement.result)
        // The proposals are derived from the retained draft together with the recorded AI result.
        useAnalysisRefinement(store, person, inventory, handle, refinement.id, aiProposals(draft, outcome))
    }

}
