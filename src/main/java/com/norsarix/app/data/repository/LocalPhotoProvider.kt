/*
 * Serves inventory photos to other apps as read-only streams. openFile checks the mode and URI
 * shape, finds the person for the inventory through a Hilt entry point, and loads the photo bytes
 * from the store. It then hands the caller the read end of a pipe that a background thread fills.
 * Query and getType return null, and insert, update and delete throw, so openFile is the only way
 * to get data.
 */
package com.norsarix.app.data.repository

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.norsarix.storage.intentPhoto
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.io.FileNotFoundException

/** Read-only bridge from an inventory to its photos. */
class LocalPhotoProvider : ContentProvider() {
    /**
     * Resolved from the application context on every openFile call rather than injected into the
     * provider.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Access {
        fun inventories(): LocalInventories
    }

    override fun onCreate() = true

    override fun openFile(
        uri: Uri,
        mode: String,
    ): ParcelFileDescriptor {
        // Only mode "r" with two or three path segments passes. For example, "rw" or a one-segment
        // URI fails as a missing file.
        if (mode != "r" || uri.pathSegments.size !in 2..3) throw FileNotFoundException("Photo access denied")
        val context = checkNotNull(context)
        val inventories = EntryPointAccessors.fromApplication(context.applicationContext, Access::class.java).inventories()
        val inventory = uri.pathSegments[0]
        // Two segments address a stored photo, three an intent photo.
        val bytes: ByteArray =
            try {
                // Any failure in the person lookup or the store read is rethrown as
                // FileNotFoundException, with the original kept as its cause.
                if (uri.pathSegments.size == 2) {
                    inventories.store.photo(inventories.personFor(inventory), inventory, uri.pathSegments[1]).second
                } else {
                    inventories.store.intentPhoto(inventories.personFor(inventory), inventory, uri.pathSegments[1], uri.pathSegments[2]).second
                }
            } catch (e: Exception) { throw FileNotFoundException("Photo is unavailable").apply { initCause(e) } }
        val pipe = ParcelFileDescriptor.createReliablePipe()
        // The write runs on its own thread so a photo larger than the pipe buffer does not block
        // before the reader gets its end. Errors such as the reader closing early are swallowed,
        // and use closes the write end.
        Thread({ ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use { it.runCatching { write(bytes) } } }, "Inventory Photo read").start()
        // The caller owns this read end and must close it.
        return pipe[0]
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri) = null

    override fun insert(
        uri: Uri,
        values: ContentValues?,
    ) = throw UnsupportedOperationException("Read-only Photos")

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ) = throw UnsupportedOperationException("Read-only Photos")

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?,
    ) = throw UnsupportedOperationException("Read-only Photos")
}
