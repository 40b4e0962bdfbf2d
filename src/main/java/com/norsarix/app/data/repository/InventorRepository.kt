package com.norsarix.app.data.repository

import com.norsarix.app.ai.AiAccess
import com.norsarix.app.ai.AiAction
import com.norsarix.app.ai.AiFailure
import com.norsarix.app.ai.AiRequest
import com.norsarix.app.ai.AiResult
import com.norsarix.app.ai.InventoryAi
import com.norsarix.app.ai.RetainedBatchDraft
import com.norsarix.app.ai.RetainedBatchDraftCodec
import com.norsarix.app.data.model.Item
import com.norsarix.app.data.model.RetainedAddCodec
import com.norsarix.app.data.model.RetainedAddSummary
import com.norsarix.app.data.model.RetainedAddTarget
import com.norsarix.app.portrait.AndroidPhotoCropper
import com.norsarix.app.portrait.InventoryPhotoInputs
import com.norsarix.app.portrait.PhotoCropper
import com.norsarix.storage.batchDraft
import com.norsarix.storage.beginBatchDraft
import com.norsarix.storage.captureBatchShot
import com.norsarix.storage.retainedAdds
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Instances made by injection have no bound scope; forInventory and forSelectedInventory return
 * copies bound to one scope, and scope-dependent calls fail until then.
 */
@Singleton
class InventorRepository private constructor(
    private val dataChangeNotifier: DataChangeNotifier,
    private val catalog: InventoryCatalog,
    private val boundScope: InventoryScope?,
    private val ai: InventoryAi?,
    private val photoCropper: PhotoCropper,
) {
    @Inject
    constructor(
        dataChangeNotifier: DataChangeNotifier,
        catalog: InventoryCatalog,
        ai: InventoryAi? = null,
        photoCropper: PhotoCropper = AndroidPhotoCropper,
    ) : this(dataChangeNotifier, catalog, null, ai, photoCropper)

    /**
     * Reads the catalog's current selection once; throws IllegalStateException when none is
     * chosen.
     */
    fun forSelectedInventory(): InventorRepository {
        val state = catalog.state.value
        return forInventory(checkNotNull(state.scope) { "Choose an Inventory first." })
    }

    fun forInventory(scope: InventoryScope): InventorRepository =
        InventorRepository(dataChangeNotifier, catalog, scope, ai, photoCropper)

    val inventoryScope: InventoryScope
        get() = checkNotNull(boundScope) { "Choose an Inventory first." }
    /**
     * Resolved once per bound instance; runCatching keeps construction from throwing, and
     * photoInputs rethrows any stored failure on each read.
     */
    private val capturedPhotoInputs = boundScope?.let { scope ->
        runCatching { local.photoInputs(scope.inventoryId) }
    }

    val photoInputs: InventoryPhotoInputs
        get() = checkNotNull(capturedPhotoInputs) { "Choose an Inventory first." }.getOrThrow()

    /**
     * Rechecks the bound scope against the current local inventories before handing out its id.
     */
    private fun inventoryId(): String {
        val local = catalog.local
        boundScope?.let(local::checkScope)
        return inventoryScope.inventoryId
    }

    /**
     * A getter, not a cached value, so each use rechecks the scope against the catalog's current
     * local inventories.
     */
    private val local: LocalInventories
        get() {
            val local = catalog.local
            boundScope?.let(local::checkScope)
            return local
        }

    suspend fun aiAccess(): AiAccess {
        // Checks the bound scope before asking the AI service.
        local
        // Without an AI service this reports SignInRequired instead of failing.
        return ai?.access(inventoryId()) ?: AiAccess.SignInRequired
    }

    suspend fun requestAi(action: AiAction, request: AiRequest): AiResult =
        // Checks the bound scope before the AI request.
        local.let {
            // Without an AI service this throws AiFailure carrying SignInRequired.
            ai?.request(inventoryId(), action, request) ?: throw AiFailure(AiAccess.SignInRequired)
        }

    suspend fun retainedAdds(): List<RetainedAddSummary> = withContext(Dispatchers.IO) {
        val local = local
        RetainedAddCodec.decodeStored(
            retainedAdds(
                local.store,
                local.personFor(inventoryId()),
                inventoryId(),
            ),
        )
    }

    /**
     * Reloads and decodes every retained Add, then matches by target; throws IllegalStateException
     * when none matches.
     */
    suspend fun retainedAdd(target: RetainedAddTarget): RetainedAddSummary =
        retainedAdds().firstOrNull { it.target == target }
            ?: error("This retained Add is no longer available.")

    suspend fun retainedStartingPlace(parentId: String): Item? = withContext(Dispatchers.IO) {
        val local = local
        // A parent no longer in the snapshot gives null instead of being looked up.
        if (local.snapshot(inventoryId()).items.containsKey(parentId)) {
            local.item(inventoryId(), parentId)
        } else {
            null
        }
    }

    suspend fun beginBatchDraft(handle: String, parentId: String, snapshot: String): Unit =
        withContext(Dispatchers.IO) {
            val local = local
            beginBatchDraft(
                local.store,
                local.personFor(inventoryId()),
                inventoryId(),
                handle,
                parentId,
                snapshot,
            )
        }

    suspend fun captureBatchShot(batch: String, shot: String, file: File, snapshot: String): Unit =
        withContext(Dispatchers.IO) {
            val local = local
            // The whole shot file is read into memory here, on the IO dispatcher.
            captureBatchShot(
                local.store,
                local.personFor(inventoryId()),
                inventoryId(),
                batch,
                shot,
                file.readBytes(),
                snapshot,
            )
        }

    suspend fun batchDraft(handle: String): RetainedBatchDraft = withContext(Dispatchers.IO) {
        val local = local
        RetainedBatchDraftCodec.decode(
            batchDraft(local.store, local.personFor(inventoryId()), inventoryId(), handle),
        )
    }

}
