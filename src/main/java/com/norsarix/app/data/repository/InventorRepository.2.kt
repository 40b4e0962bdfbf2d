package com.norsarix.app.data.repository

import com.norsarix.app.ai.AddItemFields
import com.norsarix.app.ai.RetainedAddDraftCodec
import com.norsarix.app.ai.RetainedAnalysisDraftCodec
import com.norsarix.app.ai.RetainedBatchDraftCodec
import com.norsarix.app.ai.RetainedBatchShotStatus
import com.norsarix.app.portrait.CropBox
import com.norsarix.app.portrait.PhotoCropper
import com.norsarix.storage.adoptAddCrop
import com.norsarix.storage.analysisDraft
import com.norsarix.storage.analysisItems
import com.norsarix.storage.batchDraft
import com.norsarix.storage.closeBatchEditor
import com.norsarix.storage.discardBatchShot
import com.norsarix.storage.failAddDraft
import com.norsarix.storage.retainBatchEditor
import com.norsarix.storage.retainBatchItem
import com.norsarix.storage.retainBatchSnapshot
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Batch operations: retaining and closing batch editors and items, saving a batch
// shot, reading its photo, and discarding a shot. Each runs its storage work on the IO
// dispatcher.
@Singleton
class InventorRepository(
    private val photoCropper: PhotoCropper,
) {

    suspend fun retainBatchSnapshot(handle: String, snapshot: String): Unit = withContext(Dispatchers.IO) {
        val local = getLocal()
        local.store.retainBatchSnapshot(local.personFor(inventoryId()), inventoryId(), handle, snapshot)
    }

    suspend fun retainBatchEditor(
        batch: String,
        shot: String,
        editor: String,
        fields: AddItemFields?,
        error: String,
        snapshot: String,
    ): Unit = withContext(Dispatchers.IO) {
        val local = getLocal()
        local.store.retainBatchEditor(
            person = local.personFor(inventoryId()),
            inventory = inventoryId(),
            batch = batch,
            shot = shot,
            editor = editor,
            fields = fields?.let(RetainedAddDraftCodec::storageFields),
            error = error,
            snapshot = snapshot,
        )
    }

    suspend fun closeBatchEditor(batch: String, shot: String): Unit = withContext(Dispatchers.IO) {
        val local = getLocal()
        local.store.closeBatchEditor(local.personFor(inventoryId()), inventoryId(), batch, shot)
    }

    suspend fun retainBatchItem(
        batch: String,
        shot: String,
        fields: AddItemFields,
        crop: CropBox?,
        snapshot: String,
    ): Unit = withContext(Dispatchers.IO) {
        val local = getLocal()
        local.store.retainBatchItem(
            person = local.personFor(inventoryId()),
            inventory = inventoryId(),
            batch = batch,
            shot = shot,
            fields = RetainedAddDraftCodec.storageFields(fields),
            crop = RetainedAddDraftCodec.storageCrop(crop),
            snapshot = snapshot,
        )
    }

    suspend fun saveBatchShot(batch: String, shot: String): Unit = withContext(Dispatchers.IO) {
        val local = getLocal()
        val owner = local.personFor(inventoryId())
        val batchState = RetainedBatchDraftCodec.decode(local.store.batchDraft(owner, inventoryId(), batch))
        // Only a shot whose status is still Retained in the decoded batch draft may be saved; a
        // discarded or unknown shot fails here before anything is written.
        check(batchState.shots[shot] == RetainedBatchShotStatus.Retained) {
            "This Shot is no longer in the Batch."
        }
        val analysis = RetainedAnalysisDraftCodec.decode(local.store.analysisDraft(owner, inventoryId(), shot))
        // The shot's analysis must point back to this batch, so a shot handle cannot be saved
        // through another batch.
        check(analysis.batchId == batch) { "This Shot belongs to a different Batch." }
        // single() throws when the shot has no item or more than one, so each shot must hold
        // exactly one item.
        val item = RetainedAddDraftCodec.decode(local.store.analysisItems(owner, inventoryId(), shot).single())
        val itemHandle = item.item.id
        // An item already saved returns early, so repeating the call after success writes nothing.
        if (item.isSaved) return@withContext

        try {
            // A pending crop is applied to the original image and adopted before saving, so the
            // saved item carries the cropped photo.
            if (item.cropPending) {
                // A pending crop without a crop box throws here, and the catch below records it as
                // a failed save.
                val crop = checkNotNull(item.crop)
                local.store.adoptAddCrop(
                    person = owner,
                    inventory = inventoryId(),
                    item = itemHandle,
                    crop = RetainedAddDraftCodec.storageCrop(crop),
                    bytes = photoCropper.crop(analysis.originalImageBytes(), crop),
                )
            }
            saveAddDraft(itemHandle)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other error leaves a retry message on the item, then propagates to the caller.
            local.store.failAddDraft(
                person = owner,
                inventory = inventoryId(),
                item = itemHandle,
                error = "Couldn't save this Item. Review the Photo or retry.",
            )
            throw error
        }
        // Makes the block's result Unit whatever saveAddDraft returns.
        Unit
    }

    suspend fun batchShotPhoto(batch: String, shot: String): File = withContext(Dispatchers.IO) {
        getLocal().batchShotPhoto(inventoryId(), batch, shot)
    }

    suspend fun discardBatchShot(batch: String, shot: String, snapshot: String): Unit = withContext(Dispatchers.IO) {
        val local = getLocal()
        local.store.discardBatchShot(local.personFor(inventoryId()), inventoryId(), batch, shot, snapshot)
    }
}
