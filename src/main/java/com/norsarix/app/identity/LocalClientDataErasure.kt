/*
 * Erases this Client's local data while holding both a process-wide mutex and a file lock in the
 * no-backup directory. complete opens the Store and, if an erasure is pending, collects the paths
 * to keep, hands each storage root to eraseFiles, deletes keystore entries, and then records the
 * plan as complete. eraseFiles compares each walked path against the normalized, absolute retained
 * list, matching directories by prefix and files exactly.
 */
package com.norsarix.app.identity

import android.content.Context
import com.norsarix.storage.LocalClientErasure
import com.norsarix.storage.Store
import com.norsarix.storage.completeLocalClientErasure
import com.norsarix.storage.isPersonDeletionErasure
import com.norsarix.storage.localClientErasureFiles
import com.norsarix.storage.pendingLocalClientErasure
import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.security.KeyStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Erases this Client's local files and keys, keeping only what the erasure
 * itself and the installed app still need.
 */
internal class LocalClientDataErasure(
    private val context: Context,
    private val keys: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) },
    private val receipts: ClientDeletionReceiptHandoff = ClientDeletionReceiptHandoff(context),
) {
    // Returns true only after an actual erasure. It returns false when nothing was pending. Any
    // exception, such as a missing external volume or an IOException, propagates before
    // completeLocalClientErasure is reached.
    suspend fun complete(plan: LocalClientErasure): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The file lock serializes erasure across processes; the mutex
            // serializes it within this one.
            val lockPath = File(context.noBackupFilesDir, "client-erasure.lock").toPath()
            FileChannel.open(
                lockPath,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS,
            ).use { lock ->
                lock.lock().use {
        Store(context).use { store ->
            if (store.pendingLocalClientErasure() == null) {
                // With no pending erasure, the plan is still passed to completeLocalClientErasure,
                // but no files or keys are touched.
                store.completeLocalClientErasure(plan)
                return@use false
            }
            // Files recorded by the store, the preserved receipt, the lock,
            // recovery files and the app's own code stay on disk.
            val sideFiles = store.localClientErasureFiles(plan)
            val personDeletionErasure = store.isPersonDeletionErasure(plan)
            // The preserved receipt decides which extra files survive and which keystore alias is
            // kept. A null result keeps neither.
            val preservedReceipt = receipts.preserve(plan, personDeletionErasure)
            // Each path is made absolute and normalized because eraseFiles matches against
            // normalized roots. Without this, a path like files/../x would never match and its
            // file would be deleted.
            val retained = (sideFiles.map(File::toPath) +
                preservedReceipt?.files.orEmpty().map(File::toPath) +
                lockPath +
                LocalClientErasureHandoff.recoveryFiles(context).map(File::toPath) +
                listOfNotNull(File(context.dataDir, "lib").toPath(),
                    context.applicationInfo.nativeLibraryDir?.let { File(it).toPath() },
                    context.applicationInfo.sourceDir?.let { File(it).toPath() }) +
                (context.applicationInfo.splitSourceDirs ?: emptyArray()).map { File(it).toPath() })
                .map { it.toAbsolutePath().normalize() }
            // The linked set drops a duplicate root, for example when the device-protected dataDir
            // resolves to the same File, and it keeps the insertion order for erasing.
            val roots = linkedSetOf<File>()
            roots += context.dataDir
            roots += context.createDeviceProtectedStorageContext().dataDir
            // getExternalFilesDirs, externalCacheDirs and externalMediaDirs return null entries
            // for volumes that are currently unavailable.
            val contexts = buildList {
                addAll(context.getExternalFilesDirs(null).toList())
                addAll(context.externalCacheDirs.toList())
                addAll(context.externalMediaDirs.toList())
            }
            for (external in contexts) {
                // An unavailable external volume fails the erasure instead of
                // being skipped.
                check(external != null) {
                    "Reconnect this Client's storage to finish erasing its data."
                }
                roots += external
            }
            roots.forEach { eraseFiles(it.toPath().toAbsolutePath().normalize(), retained) }
            // Delete every key except the one holding the preserved receipt.
            keys.aliases()
                .toList()
                .filterNot { it == preservedReceipt?.keyAlias }
                .forEach(keys::deleteEntry)
            store.completeLocalClientErasure(plan)
            true
                }
            }
        }
        }
    }

    private fun eraseFiles(root: Path, retained: List<Path>) {
        // A missing root, checked without following links, is skipped rather than failing the
        // walk.
        if (Files.notExists(root, LinkOption.NOFOLLOW_LINKS)) return
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(
                directory: Path,
                attributes: BasicFileAttributes,
            ): FileVisitResult =
                // Skip directories that are retained or lie inside a retained path.
                if (retained.any { directory.startsWith(it) }) FileVisitResult.SKIP_SUBTREE
                else FileVisitResult.CONTINUE

            override fun visitFile(
                file: Path,
                attributes: BasicFileAttributes,
            ): FileVisitResult {
                // Files under a retained directory never reach this check because their subtree
                // was skipped. Any other file must equal a retained path exactly to survive.
                if (file !in retained) Files.delete(file)
                return FileVisitResult.CONTINUE
            }

            override fun postVisitDirectory(
                directory: Path,
                error: IOException?,
            ): FileVisitResult {
                // Rethrowing a directory iteration error aborts the whole walk, so complete fails.
                if (error != null) throw error
                // The root and every ancestor of a retained path are kept. If retained held
                // /d/files/r, both /d/files and /d would stay, so no non-empty directory is
                // deleted.
                if (directory != root && retained.none { it.startsWith(directory) }) {
                    Files.delete(directory)
                }
                return FileVisitResult.CONTINUE
            }
        })
    }

    private companion object {
        /**
         * Because the mutex lives in the companion object, every instance in the process shares
         * it.
         */
        val mutex = Mutex()
    }
}
