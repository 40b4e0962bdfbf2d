package com.norsarix.app.data.repository

import com.norsarix.app.ui.correction.CorrectionCodec
import com.norsarix.app.ui.correction.CorrectionDraft
import com.norsarix.app.ui.correction.CorrectionFilingOptions
import com.norsarix.app.ui.correction.CorrectionMapping
import com.norsarix.app.ui.correction.CorrectionProposals
import com.norsarix.app.ui.correction.CorrectionReplacement
import com.norsarix.app.ui.correction.CorrectionReview
import com.norsarix.reconciliation.Setup
import com.norsarix.storage.beginCorrection
import com.norsarix.storage.beginCorrectionReplacement
import com.norsarix.storage.changeCorrectionLocation
import com.norsarix.storage.changeCorrectionMapping
import com.norsarix.storage.chooseCorrectionKinds
import com.norsarix.storage.correctionDraft
import com.norsarix.storage.correctionFiling
import com.norsarix.storage.correctionProposals
import com.norsarix.storage.correctionReview
import com.norsarix.storage.reviewCorrectionDraft
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class InventorRepository {
    // Correction workflow: starting, editing, reviewing and filing corrections,
    // each run on the IO dispatcher against the local store.
    suspend fun beginSetupCorrection(setup: Setup): String = withContext(Dispatchers.IO) {
        // getLocal() runs inside the IO context, so any work it does stays off the caller's
        // dispatcher.
        val local = getLocal()
        // The same inventoryId() both picks the person and scopes the store call. Every method
        // below follows this pattern.
        local.store.beginCorrection(local.personFor(inventoryId()), inventoryId(), setup = setup)
    }

    suspend fun beginCorrectionReplacement(replacement: CorrectionReplacement): String =
        withContext(Dispatchers.IO) {
            val local = getLocal()
            // The UI-level replacement is converted to its storage form before it reaches the
            // store.
            local.store.beginCorrectionReplacement(
                local.personFor(inventoryId()),
                inventoryId(),
                CorrectionCodec.storageReplacement(replacement),
            )
        }

    suspend fun correctionDraft(handle: String): CorrectionDraft = withContext(Dispatchers.IO) {
        val local = getLocal()
        // The store result is turned into the UI draft type. The draft passed to the proposals,
        // filing and review calls is of this type.
        CorrectionCodec.draft(local.store.correctionDraft(local.personFor(inventoryId()), inventoryId(), handle))
    }

    suspend fun correctionProposals(handle: String, draft: CorrectionDraft): CorrectionProposals =
        withContext(Dispatchers.IO) {
            val local = getLocal()
            // The proposals are decoded against the caller's draft, so that draft should come from
            // the same handle.
            CorrectionCodec.proposals(
                local.store.correctionProposals(local.personFor(inventoryId()), inventoryId(), handle),
                draft,
            )
        }

    suspend fun chooseCorrectionKinds(handle: String, assignments: Map<String, String>): Unit =
        withContext(Dispatchers.IO) {
            val local = getLocal()
            local.store.chooseCorrectionKinds(local.personFor(inventoryId()), inventoryId(), handle, assignments)
        }

    suspend fun changeCorrectionMapping(handle: String, itemId: String, mapping: CorrectionMapping): Unit =
        withContext(Dispatchers.IO) {
            val local = getLocal()
            // Only the mapping is converted to storage form. The handle and item id are passed
            // through unchanged.
            local.store.changeCorrectionMapping(
                local.personFor(inventoryId()),
                inventoryId = inventoryId(),
                handle = handle,
                itemId = itemId,
                mapping = CorrectionCodec.storageMapping(mapping),
            )
        }

    suspend fun correctionFiling(
        handle: String,
        draft: CorrectionDraft,
        itemId: String,
    ): CorrectionFilingOptions = withContext(Dispatchers.IO) {
        val local = getLocal()
        // The itemId is passed both to the store query and to the decoder, so the options are
        // decoded for that same item.
        CorrectionCodec.filing(
            local.store.correctionFiling(local.personFor(inventoryId()), inventoryId(), handle, itemId),
            draft,
            itemId,
        )
    }

    suspend fun changeCorrectionLocation(
        handle: String,
        itemId: String,
        destination: String,
    ): Unit = withContext(Dispatchers.IO) {
        val local = getLocal()
        local.store.changeCorrectionLocation(local.personFor(inventoryId()), inventoryId(), handle, itemId, destination)
    }

    suspend fun reviewCorrectionDraft(handle: String): String = withContext(Dispatchers.IO) {
        val local = getLocal()
        // The string the store returns is handed back unchanged.
        local.store.reviewCorrectionDraft(local.personFor(inventoryId()), inventoryId(), handle)
    }

    suspend fun correctionReview(handle: String, draft: CorrectionDraft): CorrectionReview =
        withContext(Dispatchers.IO) {
            val local = getLocal()
            CorrectionCodec.review(
                local.store.correctionReview(local.personFor(inventoryId()), inventoryId(), handle),
                draft,
            )
        }

}
