package com.norsarix.app.data.repository

import com.norsarix.app.ai.AddCorrectionMapping
import com.norsarix.app.ai.AiCrops
import com.norsarix.app.ai.AiHttpCodec
import com.norsarix.app.ai.AiJson
import com.norsarix.app.ai.AiResult
import com.norsarix.app.ai.RetainedAddCorrection
import com.norsarix.app.ai.RetainedAddCorrectionCodec
import com.norsarix.app.ai.RetainedAddDraft
import com.norsarix.app.ai.RetainedAddDraftCodec
import com.norsarix.app.ai.RetainedAnalysisDraft
import com.norsarix.app.ai.RetainedAnalysisDraftCodec
import com.norsarix.app.ai.RetainedAnalysisStatus
import com.norsarix.reconciliation.AiFact
import com.norsarix.reconciliation.AiFacts
import com.norsarix.storage.AddDraftConflict
import com.norsarix.storage.AddDraftFields
import com.norsarix.storage.AnalysisProposal
import com.norsarix.storage.Store
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class InventorRepository {

    /**
     * Storage is touched on Dispatchers.IO. Calling again for the same analysis returns the stored
     * drafts, not new ones.
     */
    suspend fun prepareAiItems(handle: String): List<RetainedAddDraft> = withContext(Dispatchers.IO) {
        with(getLocal()) {
            val person = personFor(inventoryId())
            val draft = RetainedAnalysisDraftCodec.decode(com.norsarix.storage.analysisDraft(store, person, inventoryId(), handle))
            // Items already prepared for this analysis are reloaded instead of prepared again.
            draft.itemHandles?.let { item -> RetainedAddDraftCodec.decodeDocuments(item.map { value -> com.norsarix.storage.addDraft(store, person, inventoryId(), value) }) }
                ?: run {
                    // This check runs only when no item handles are stored yet. It throws
                    // IllegalStateException until the analysis is Ready, and checkNotNull below
                    // then also requires a result.
                    check(draft.status == RetainedAnalysisStatus.Ready) { "Finish analysis before preparing Items." }
                    RetainedAddDraftCodec.decodeDocuments(
                        com.norsarix.storage.prepareAnalysisItems(
                            store,
                            person,
                            inventoryId(),
                            handle,
                            checkNotNull(draft.result).aiProposals(draft),
                        ),
                    )
                }
        }
    }

    /**
     * Builds one proposal for each suggestion. The owner comes from the inventory snapshot's
     * default, and the image is the request shot cropped to the suggestion's bounds.
     */
    private fun AiResult.aiProposals(draft: RetainedAnalysisDraft): List<AnalysisProposal> {
        val snapshot = getLocal().snapshot(inventoryId())
        val request = draft.request
        val shot = draft.requestImageBytes()
        // Plain suggestions all go under the parent of the original request. Placements carry
        // their own parent for each item.
        val pairs = when (val result = this) {
            is AiResult.Suggestions -> result.suggestions.map { suggestion -> request.parentId to suggestion }
            is AiResult.Placements -> result.suggestions.map { suggestion -> suggestion.parentId to suggestion.item }
        }
        // With firstOnly set, only the first pair becomes a proposal. Otherwise every pair does.
        // An empty result gives an empty list either way.
        return pairs.take(if (draft.firstOnly) 1 else pairs.size).map { (parent, suggestion) ->
            val details = AiFacts.propose(
                sourceSetup = sourceSetup,
                kindId = suggestion.kindId,
                facts = suggestion.attributes.map { AiFact(Store.id(), it.name, it.value) },
            )
            // The conflicts come from AiFacts.propose and are kept beside the fields rather than
            // resolved here.
            AnalysisProposal(
                fields = AddDraftFields(
                    name = suggestion.name,
                    description = suggestion.description.orEmpty(),
                    kind = suggestion.kindId,
                    owner = snapshot.defaultOwnerId,
                    parent = parent,
                    null,
                    details = details.details,
                ),
                conflicts = details.conflicts.map { conflict -> AddDraftConflict(conflict.label, conflict.values, conflict.options) },
                image = AiCrops.crop(shot, suggestion.bounds),
                sourceSetup = sourceSetup,
                placementJson = AiJson.encode(AiHttpCodec.encodeBounds(suggestion.bounds)),
            )
        }
    }

    suspend fun addDraft(handle: String): RetainedAddDraft = withContext(Dispatchers.IO) {
        with(getLocal()) { RetainedAddDraftCodec.decode(com.norsarix.storage.addDraft(store, personFor(inventoryId()), inventoryId(), handle)) }
    }

    suspend fun beginAddCorrection(handle: String, kindId: String): Unit = withContext(Dispatchers.IO) {
        with(getLocal()) { com.norsarix.storage.beginAddCorrection(store, personFor(inventoryId()), inventoryId(), handle, kindId) }
    }

    suspend fun addCorrection(handle: String): RetainedAddCorrection = withContext(Dispatchers.IO) {
        with(getLocal()) { RetainedAddCorrectionCodec.decode(com.norsarix.storage.addCorrection(store, personFor(inventoryId()), inventoryId(), handle)) }
    }

    suspend fun chooseAddCorrectionKind(handle: String, kindId: String): Unit = withContext(Dispatchers.IO) {
        with(getLocal()) { com.norsarix.storage.chooseAddCorrectionKind(store, personFor(inventoryId()), inventoryId(), handle, kindId) }
    }

    suspend fun changeAddCorrectionMapping(handle: String, mapping: AddCorrectionMapping): Unit = withContext(Dispatchers.IO) {
        with(getLocal()) {
            // The UI mapping is converted to its storage form before it is written.
            com.norsarix.storage.changeAddCorrectionMapping(
                store,
                personFor(inventoryId()),
                inventoryId(),
                handle,
                RetainedAddCorrectionCodec.storageMapping(mapping),
            )
        }
    }

}
