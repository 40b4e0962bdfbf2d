package com.norsarix.app.data.repository

import com.norsarix.app.data.model.BreadcrumbItem
import com.norsarix.app.data.model.Item
import com.norsarix.app.data.model.ItemCreateRequest
import com.norsarix.app.data.model.ItemUpdateRequest
import com.norsarix.app.data.model.Photo
import com.norsarix.reconciliation.DeleteReview
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.storage.Store
import com.norsarix.storage.reviewDelete
import com.norsarix.storage.saveDeleteReview
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class InventorRepository @Inject constructor(
    private val dataChangeNotifier: DataChangeNotifier
) {

    /**
     * Store access runs on Dispatchers.IO so callers on the main thread are not blocked.
     */
    suspend fun reviewDelete(itemId: String): DeleteReview = withContext(Dispatchers.IO) {
        val adapter = getLocal()
        val it = reviewDelete(adapter.store, adapter.personFor(inventoryId()), inventoryId(), itemId)
        // Throws IllegalArgumentException if the returned review names a different inventory or
        // item than the one requested, so callers only ever get a review for their own target.
        require(it.inventoryId == inventoryId() && it.request.itemId == itemId) {
            "Delete review changed the requested Inventory or Item"
        }
        it
    }

    suspend fun saveDeleteReview(review: DeleteReview): InventorySnapshot = withContext(Dispatchers.IO) {
        val adapter = getLocal()
        try {
            adapter.store.saveDeleteReview(adapter.personFor(inventoryId()), inventoryId(), review)
        } finally {
            // Runs even when the save throws, so listeners are told about the local intent whether
            // or not the save succeeded.
            dataChangeNotifier.notifyLocalIntent()
        }
    }

    suspend fun getItemPath(itemId: String): List<BreadcrumbItem> = withContext(Dispatchers.IO) {
        getLocal().path(inventoryId(), itemId)
    }

    suspend fun getItemsNeedingLocation(): List<Item> = withContext(Dispatchers.IO) {
        getLocal().needsLocation(inventoryId())
    }

    suspend fun getItemChildren(itemId: String): List<Item> = withContext(Dispatchers.IO) {
        getLocal().items(inventoryId(), itemId)
    }

    /**
     * Creates an item with an optional [photo] in the local store under the given [actionId].
     */
    suspend fun createItem(
        request: ItemCreateRequest,
        photo: File? = null,
        actionId: String = Store.id()
    ): Item = withContext(Dispatchers.IO) {
        val item = getLocal().createItem(inventoryId(), request, photo, actionId)
        // Listeners are told only after the store call returns; if creation throws, no change
        // notification is sent.
        dataChangeNotifier.notifyChanged()
        item
    }

    suspend fun updateItem(itemId: String, request: ItemUpdateRequest): Item = withContext(Dispatchers.IO){
        val item = getLocal().update(inventoryId(), itemId, request)
        dataChangeNotifier.notifyChanged()
        item
    }

    suspend fun getItemPhotos(itemId: String): List<Photo> = withContext(Dispatchers.IO) {
        getLocal().photos(inventoryId(), itemId)
    }

    suspend fun uploadPhoto(itemId: String, file: File): Photo = withContext(Dispatchers.IO){
        val photo = getLocal().attach(inventoryId(), itemId, file)
        dataChangeNotifier.notifyChanged()
        photo
    }

    suspend fun deletePhoto(photoId: String): Unit = withContext(Dispatchers.IO){
        getLocal().deletePhoto(inventoryId(), photoId)
        dataChangeNotifier.notifyChanged()
    }

    suspend fun reorderPhotos(itemId: String, photoIds: List<String>): List<Photo> = withContext(Dispatchers.IO){
        getLocal().reorder(inventoryId(), itemId, photoIds)
    }

    /**
     * Unlike the other calls, this is not moved to Dispatchers.IO and runs on the caller's thread.
     */
    fun photoUrl(photoId: String): String = getLocal().photoUrl(inventoryId(), photoId)

}
