package com.norsarix.app.data.repository

import com.norsarix.app.ai.AddItemFields
import com.norsarix.app.ai.AiCropCodec
import com.norsarix.app.ai.AiCropInput
import com.norsarix.app.ai.RetainedAddDraft
import com.norsarix.app.ai.RetainedAddDraftCodec
import com.norsarix.app.ai.RetainedAnalysisDraftCodec
import com.norsarix.app.portrait.CropBox
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.storage.addDraft
import com.norsarix.storage.adoptAddCrop
import com.norsarix.storage.analysisDraft
import com.norsarix.storage.beginAddDraft
import com.norsarix.storage.failAddDraft
import com.norsarix.storage.findAddDraft
import com.norsarix.storage.retainAddCrop
import com.norsarix.storage.retainManualAdd
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class InventorRepository {

    suspend fun aiCropInput(group: String, handle: String): AiCropInput =
        withContext(Dispatchers.IO) {
            val local = getLocal()
            val person = local.personFor(inventoryId())
            val analysis = RetainedAnalysisDraftCodec.decode(
                analysisDraft(local.store, person, inventoryId(), group),
            )
            // A null itemHandles list fails as well, so only items from this retained shot can be
            // cropped.
            check(handle in checkNotNull(analysis.itemHandles)) {
                "This Item does not belong to the retained Shot."
            }
            val add = RetainedAddDraftCodec.decode(
                addDraft(local.store, person, inventoryId(), handle),
            )
            val bounds = checkNotNull(add.analysisOrigin) { "This AI draft has no retained suggestion bounds." }
            // A crop the user already kept takes priority over one derived from the suggestion
            // bounds.
            val seed = add.crop ?: AiCropCodec.fromBounds(bounds)
            AiCropInput(analysis.requestImageBytes(), seed)
        }

    suspend fun retainAddCrop(handle: String, box: CropBox): Unit = withContext(Dispatchers.IO) {
        val local = getLocal()
        retainAddCrop(
            local.store,
            local.personFor(inventoryId()),
            inventoryId(),
            handle,
            RetainedAddDraftCodec.storageCrop(box),
        )
    }

    suspend fun applyAiCrop(group: String, handle: String): Unit = withContext(Dispatchers.IO) {
        val local = getLocal()
        val input = aiCropInput(group, handle)
        val cropped = com.norsarix.app.ai.AiCrops.crop(input.shot, AiCropCodec.toBounds(input.box))
        adoptAddCrop(
            local.store,
            local.personFor(inventoryId()),
            inventoryId(),
            handle,
            RetainedAddDraftCodec.storageCrop(input.box),
            cropped,
        )
    }

    suspend fun beginManualAdd(handle: String, parentId: String?): RetainedAddDraft =
        withContext(Dispatchers.IO) {
            val local = getLocal()
            val owner = local.personFor(inventoryId())
            // A draft that already exists for this handle is returned unchanged, so calling this
            // again never resets fields the user has entered.
            findAddDraft(local.store, owner, inventoryId(), handle)?.let {
                return@withContext RetainedAddDraftCodec.decode(it)
            }

            val allowed = if (parentId == null) getAllowedAtRoot() else {
                getAllowedChildren(getItem(parentId).typeId)
            }
            // The catch-all type is preferred, then the first allowed type; with no allowed types
            // the draft starts with an empty typeId.
            val unsorted = allowed.firstOrNull { it.isCatchAll }
            val selected = unsorted ?: allowed.firstOrNull()
            val baseline = local.snapshot(inventoryId())
            beginAddDraft(
                local.store,
                owner,
                inventoryId(),
                handle,
                com.norsarix.storage.AddDraftItem(
                    handle = handle,
                    itemMd = "",
                    photoFilename = "",
                    typeId = selected?.id ?: "",
                    defaultOwnerId = baseline.defaultOwnerId,
                    parentGoobId = parentId,
                    parentHandle = null,
                    details = emptyList(),
                    photos = emptyList(),
                ),
            )
            // The draft is read back after it is created, so the caller gets it as stored.
            RetainedAddDraftCodec.decode(addDraft(local.store, owner, inventoryId(), handle))
        }

    suspend fun retainManualAdd(handle: String, fields: AddItemFields, source: ByteArray, box: CropBox?): Unit =
        withContext(Dispatchers.IO) {
            val local = getLocal()
            retainManualAdd(
                local.store,
                local.personFor(inventoryId()),
                inventoryId(),
                handle,
                RetainedAddDraftCodec.storageFields(fields),
                source,
                RetainedAddDraftCodec.storageCrop(box),
            )
        }

    suspend fun saveManualAdd(handle: String): InventorySnapshot = withContext(Dispatchers.IO) {
        val local = getLocal()
        val owner = local.personFor(inventoryId())
        try {
            val draft = RetainedAddDraftCodec.decode(addDraft(local.store, owner, inventoryId(), handle))
            // A pending crop is applied to the photo before saving, so the saved item gets the
            // cropped image and not the full source.
            if (draft.cropPending) {
                val crop = checkNotNull(draft.crop)
                val source = checkNotNull(draft.sourceImage).copy()
                adoptAddCrop(
                    local.store,
                    owner,
                    inventoryId(),
                    handle,
                    RetainedAddDraftCodec.storageCrop(crop),
                    com.norsarix.app.portrait.cropRetainedPhoto(source, crop),
                )
            }
            saveAddDraft(handle)
        } catch (cancel: kotlinx.coroutines.CancellationException) {
            throw cancel
        } catch (error: Exception) {
            // If recording the failure also throws, that error is dropped so the caller still gets
            // the original save error.
            try {
                failAddDraft(
                    local.store,
                    owner,
                    inventoryId(),
                    handle,
                    "Couldn't save this Item. Review the Photo or retry.",
                )
            } catch (_: Exception) {
            }
            throw error
        }
    }

}
