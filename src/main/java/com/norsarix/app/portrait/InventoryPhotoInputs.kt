package com.norsarix.app.portrait

import android.content.Context
import com.norsarix.storage.Store
import java.io.File
import java.io.InputStream

/**
 * Photos taken or picked for one Inventory before they are stored, kept as files in the cache
 * under photo-inputs/<inventory id>. Building one fails when the store doesn't hold the Inventory.
 */
class InventoryPhotoInputs(context: Context, store: Store, inventoryId: String) {
    private val directory: File

    init {
        store.inventoryPerson(inventoryId)
        directory = directory(context.cacheDir, inventoryId)
    }

    /** Copies what open() returns into a new file of this Inventory's inputs; a failed copy leaves no file. */
    fun copy(open: () -> InputStream): File {
        check(directory.isDirectory || directory.mkdirs()) { "Couldn't keep this Photo." }
        val file = File(directory, "${Store.id()}.jpg")
        try {
            open().use { input -> file.outputStream().use { input.copyTo(it) } }
        } catch (error: Throwable) {
            file.delete()
            throw error
        }
        return file
    }

    companion object {
        /** Deletes the inputs of these Inventories; throws when a directory can't be deleted. */
        fun erase(cacheDir: File, inventories: List<String>) {
            inventories.map { directory(cacheDir, it) }.filter(File::exists).forEach {
                check(it.deleteRecursively()) { "Couldn't erase cached Inventory Photos. Retry cleanup." }
            }
        }

        // Inventory ids are plain hex, so they can't lead out of the photo-inputs directory.
        private fun directory(cacheDir: File, inventoryId: String): File {
            require(inventoryId.matches(Regex("[0-9a-f]{32}"))) { "Invalid Inventory ID" }
            return File(cacheDir, "photo-inputs/$inventoryId")
        }
    }
}
