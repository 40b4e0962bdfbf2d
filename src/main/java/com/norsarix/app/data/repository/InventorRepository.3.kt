package com.norsarix.app.data.repository

import com.norsarix.app.ai.AiAction
import com.norsarix.app.ai.AiFailure
import com.norsarix.app.ai.AiHttpCodec
import com.norsarix.app.ai.AiJson
import com.norsarix.app.ai.AiRequest
import com.norsarix.app.ai.AiResult
import com.norsarix.app.ai.AiShots
import com.norsarix.app.ai.RetainedAnalysisDraft
import com.norsarix.app.ai.RetainedAnalysisDraftCodec
import com.norsarix.app.ai.RetainedAnalysisStatus
import com.norsarix.storage.AnalysisAction
import com.norsarix.storage.AnalysisRequest
import com.norsarix.storage.beginAnalysisDraft
import com.norsarix.storage.analysisDraft
import com.norsarix.storage.prepareAnalysisShot
import com.norsarix.storage.recordAnalysisResult
import com.norsarix.storage.failAnalysisDraft
import com.norsarix.storage.retryBatchAnalysis
import com.norsarix.storage.discardBatchShots as storeDiscardBatchShots
import com.norsarix.storage.finishBatchDraft as storeFinishBatchDraft

import java.io.File
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class InventorRepository {

    suspend fun discardBatchShots(
        batch: String,
        shots: List<String>,
        snapshot: String,
        pendingCaptures: Map<String, File> = emptyMap(),
    ) {
        withContext(Dispatchers.IO) {
            val local = getLocal()
            // Pending capture files are read fully here, so a missing or unreadable file fails the
            // whole discard.
            storeDiscardBatchShots(
                local.store,
                local.personFor(inventoryId()),
                inventoryId(),
                batch,
                shots,
                snapshot,
                pendingCaptures.mapValues { (_, file) -> file.readBytes() },
            )
        }
    }

    suspend fun finishBatchDraft(handle: String) {
        withContext(Dispatchers.IO) {
            val local = getLocal()
            storeFinishBatchDraft(local.store, local.personFor(inventoryId()), inventoryId(), handle)
        }
    }

    suspend fun retryBatchShot(batch: String, shot: String): AiResult = withContext(Dispatchers.IO) {
        val local = getLocal()
        // The store resets this shot for retry first, then the shot id is used as the draft handle
        // for a fresh analysis.
        retryBatchAnalysis(local.store, local.personFor(inventoryId()), inventoryId(), batch, shot)
        analyzeAiDraft(shot)
    }

    suspend fun beginAiDraft(
        handle: String,
        action: AiAction,
        file: File,
        parentId: String? = null,
    ) {
        withContext(Dispatchers.IO) {
            val local = getLocal()
            val request = AiRequest(
                imageBase64 = Base64.getEncoder().encodeToString(file.readBytes()),
                parentId = parentId?.takeIf { it.isNotEmpty() },
            )
            beginAnalysisDraft(
                local.store,
                local.personFor(inventoryId()),
                inventoryId(),
                handle,
                when (action) {
                    // Only Analyze and Placement can start a draft. Any other action throws before
                    // anything is stored.
                    AiAction.Analyze -> AnalysisAction.Analyze
                    AiAction.Placement -> AnalysisAction.Placement
                    else -> error("Only Item analysis actions can start a retained draft.")
                },
                AnalysisRequest(request.imageBase64, request.parentId),
            )
        }
    }

    suspend fun aiDraft(handle: String): RetainedAnalysisDraft = withContext(Dispatchers.IO) {
        val local = getLocal()
        RetainedAnalysisDraftCodec.decode(
            analysisDraft(local.store, local.personFor(inventoryId()), inventoryId(), handle)
        )
    }

    // Runs the retained draft's request and records its result, or its failure, in the store.
    suspend fun analyzeAiDraft(handle: String): AiResult = withContext(Dispatchers.IO) {
        val local = getLocal()
        val person = local.personFor(inventoryId())
        var draft = RetainedAnalysisDraftCodec.decode(
            analysisDraft(local.store, person, inventoryId(), handle)
        )
        // A Ready draft returns its stored result without a new request; Ready is expected to
        // carry a result, and checkNotNull throws if it does not.
        if (draft.status == RetainedAnalysisStatus.Ready) return@withContext checkNotNull(draft.result)
        try {
            if (!draft.prepared) {
                val prepared = AiShots.prepare(draft.requestImageBytes())
                prepareAnalysisShot(local.store, person, inventoryId(), handle, Base64.getEncoder().encodeToString(prepared))
                // Re-read the draft so the request that follows uses the prepared shot the store
                // now holds. Preparation runs once per draft, so retries skip it.
                draft = RetainedAnalysisDraftCodec.decode(analysisDraft(local.store, person, inventoryId(), handle))
            }
            val result = requestAi(draft.action, draft.request)
            recordAnalysisResult(
                local.store,
                person,
                inventoryId(),
                handle,
                AiJson.encode(AiHttpCodec.encodeResult(result)),
            )
            result
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: Exception) {
            // A failure while recording the failure is dropped so the caller sees the error that
            // stopped the analysis.
            try {
                // An AiFailure's own explanation is stored when it has one. Any other error stores
                // the generic retry message.
                failAnalysisDraft(
                    local.store,
                    person,
                    inventoryId(),
                    handle,
                    (failure as? AiFailure)?.access?.explanation ?: "Analysis failed. The Shot is retained; try again.",
                )
            } catch (ignored: Exception) {
                // Keep the original failure.
            }
            throw failure
        }
    }

}
