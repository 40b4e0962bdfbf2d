package com.norsarix.app.data.repository

import com.norsarix.app.data.model.SetupDraft
import com.norsarix.app.data.model.SetupPreset
import com.norsarix.app.data.model.SetupReview
import com.norsarix.app.data.model.SetupReviewCodec
import com.norsarix.app.ui.editor.DetailManagementCodec
import com.norsarix.app.ui.editor.DetailManagementReview
import com.norsarix.app.ui.editor.DetailPromotionCandidate
import com.norsarix.app.ui.editor.DetailPromotionSelection
import com.norsarix.reconciliation.MaterialSelection
import com.norsarix.reconciliation.Setup
import com.norsarix.storage.beginCorrection
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every public call switches to Dispatchers.IO and scopes storage access to the person for the
 * current inventory.
 */
@Singleton
class InventorRepository @Inject constructor(
    private val dataChangeNotifier: DataChangeNotifier,
    private val catalog: InventoryCatalog
) {
    suspend fun promotionCandidates(
        itemId: String,
        detailId: String
    ): List<DetailPromotionCandidate> = withContext(Dispatchers.IO) {
        val local = getLocal()
        DetailManagementCodec.candidates(
            com.norsarix.storage.promotionCandidates(
                local.store, local.personFor(inventoryId()), inventoryId(),
                itemId, detailId
            )
        )
    }

    /**
     * Produces a review without saving it and without notifying; saveDetailReview persists it.
     */
    suspend fun reviewPromotion(
        itemId: String,
        detailId: String,
        selections: List<DetailPromotionSelection>,
        recommended: Boolean
    ): DetailManagementReview = withContext(Dispatchers.IO) {
        val local = getLocal()
        DetailManagementCodec.review(
            com.norsarix.storage.reviewPromotion(
                local.store, local.personFor(inventoryId()), inventoryId(),
                itemId, detailId, DetailManagementCodec.storageSelections(selections),
                recommended
            )
        )
    }

    suspend fun reviewRetirement(definitionId: String): DetailManagementReview =
        withContext(Dispatchers.IO) {
            val local = getLocal()
            DetailManagementCodec.review(
                com.norsarix.storage.reviewRetirement(
                    local.store, local.personFor(inventoryId()), inventoryId(),
                    definitionId
                )
            )
        }

    suspend fun reviewChoice(
        definitionId: String,
        choiceId: String,
        label: String
    ): DetailManagementReview = withContext(Dispatchers.IO) {
        val local = getLocal()
        DetailManagementCodec.review(
            com.norsarix.storage.reviewChoice(
                local.store, local.personFor(inventoryId()), inventoryId(),
                definitionId, choiceId, label
            )
        )
    }

    suspend fun saveDetailReview(review: DetailManagementReview) {
        withContext(Dispatchers.IO) {
            val local = getLocal()
            com.norsarix.storage.saveDetailReview(
                local.store, local.personFor(inventoryId()), inventoryId(),
                DetailManagementCodec.storageReview(review)
            )
            // Runs only after saveDetailReview returns; if the save throws, no change is
            // announced.
            dataChangeNotifier.notifyLocalIntent()
        }
    }

    suspend fun setupSnapshot(): SetupDraft = withContext(Dispatchers.IO) {
        SetupDraft.from(getLocal().snapshot(inventoryId()).setup)
    }

    /**
     * Like reviewPromotion, this only builds a review; saveSetupReview applies it.
     */
    suspend fun reviewSetup(proposed: SetupDraft): SetupReview = withContext(Dispatchers.IO) {
        val local = getLocal()
        SetupReviewCodec.decode(
            com.norsarix.storage.reviewSetup(
                local.store, local.personFor(inventoryId()), inventoryId(),
                proposed.toSetup()
            )
        )
    }

    suspend fun saveSetupReview(review: SetupReview) {
        withContext(Dispatchers.IO) {
            val local = getLocal()
            com.norsarix.storage.saveSetupReview(
                local.store, local.personFor(inventoryId()), inventoryId(),
                SetupReviewCodec.storage(review)
            )
            // Runs only after saveSetupReview returns; if the save throws, no change is announced.
            dataChangeNotifier.notifyLocalIntent()
        }
    }

    /**
     * Returns the storage result without notifying listeners.
     */
    suspend fun beginItemCorrection(itemId: String): String = withContext(Dispatchers.IO) {
        val local = getLocal()
        beginCorrection(
            local.store, local.personFor(inventoryId()), inventoryId(), itemId
        )
    }

    suspend fun replacementPresets(): List<SetupPreset> = withContext(Dispatchers.IO) {
        getLocal()
        catalog.refresh()
        // Throws IllegalStateException if the refresh left an error, carrying that error as the
        // message; presets are returned only when the error is null.
        check(catalog.state.value.error == null) {
            catalog.state.value.error ?: "Reload the preset library."
        }
        catalog.state.value.presets
    }

    suspend fun assignReplacementSetup(preset: SetupPreset): Setup =
        withContext(Dispatchers.IO) {
            val local = getLocal()
            val resolution = uniffi.inventor_ffi.resolveCachedPreset(
                preset.key, local.personFor(inventoryId())
            ).toDomain()
            // Throws IllegalStateException if the cached resolution comes back for a different
            // preset key, so a setup is never built from a preset the caller did not pick.
            check(resolution.item.key == preset.key) { "Preset identity changed before assignment." }
            Setup(
                marketingName = resolution.item.marketingName,
                model = resolution.item.model,
                material = resolution.item.material,
                attachment = resolution.item.attachmentFamily,
                port = resolution.item.port,
                bed = uniffi.inventor_ffi.startingBedDimensions(
                    resolution.item.geometry,
                    com.norsarix.ffi.BvBedDimensionsBv(0.0, 0.0, 0.0),
                    { _ -> "Hardware custom dimensions" }
                ).toDomain(),
                presetKey = resolution.item.key,
                knowledgeVersionId = resolution.item.activeVersionId,
                materialSelections = resolution.item.materials
                    .filter { it.defaultSelected }
                    .map { material ->
                        MaterialSelection(
                            material.libraryId,
                            material.defaultAssignment,
                            material.ordinal
                        )
                    },
                comparisonKey = resolution.currentSetup.comparisonKey
            )
        }
}
