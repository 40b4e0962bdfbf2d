/*
 * Hands local data cleanup off between the normal Client process and an isolated `:erasure`
 * process, which either erases local Client data or closes writers before a Person deletion. A
 * JSON journal in `noBackupFilesDir`, written through `AtomicFile`, records the request id, a
 * nonce, the original enabled states of components, and the `ready`/`erasing` flags. Every journal
 * read and write runs inside `locked`, so both processes take turns. `enter` picks an `Entry` from
 * the journal and `Store` state and routes there. `recover` runs only in `:erasure` and returns a
 * `MainActivity` intent with the nonce, which `enter` checks before consuming a ready journal.
 */
package com.norsarix.app.identity

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.AtomicFile
import androidx.annotation.VisibleForTesting
import com.norsarix.app.MainActivity
import com.norsarix.identity.DeletionRequestPhase
import com.norsarix.identity.EncryptedDeletionReceiptVault
import com.norsarix.identity.EncryptedPersonDeletionVault
import com.norsarix.storage.Store
import com.norsarix.storage.isLocalClientErasureComplete
import com.norsarix.storage.pendingDeletionReceiptAcknowledgement
import com.norsarix.storage.pendingLocalClientErasure
import com.norsarix.storage.isPersonDeletionCancelled
import com.norsarix.storage.pendingPersonDeletionAdmission
import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.text.Charsets
import org.json.JSONObject

object LocalClientErasureHandoff {
    /**
     * Intent extra key that carries the journal nonce from the intent built by `recover` into
     * `enter`, which compares it with the journal's nonce.
     */
    private const val erasureStart =
        "com.norsarix.app.ERASURE_START"
    /**
     * `AtomicFile` creates `.bak` and `.new` siblings of this name, and `recoveryFiles` lists them
     * too.
     */
    private const val journalName = "client-erasure-runtime.json"
    private const val lockName = "client-erasure-runtime.lock"
    @Volatile
    private var recoveryProcess: RecoveryProcess? = null

    @VisibleForTesting
    internal fun recoveryProcessReady(): Boolean {
        return recoveryProcess != null
    }

    /**
     * True only when `enter` opened recovery for exactly this request, no journal file is left,
     * and `Store` still has this request as the pending admission. A null process or a null
     * `requestId` never matches.
     */
    internal suspend fun personDeletionDispatchAllowed(
        context: Context,
        requestId: String
    ): Boolean = locked(context) {
        val process = recoveryProcess
        process?.requestId == requestId &&
            !hasErasureJournal(context) &&
            Store(context).use {
                it.pendingPersonDeletionAdmission()?.id == requestId
            }
    }
    /**
     * Shared by every `locked` call in this process.
     */
    private val mutex = Mutex()

    /**
     * Uses the journal's `erasing` flag when a journal exists. Otherwise it reports removal unless
     * an admission is pending. Any failure other than cancellation counts as removal; cancellation
     * is rethrown so coroutine cancellation still propagates.
     */
    internal suspend fun removingClientData(
        context: Context
    ): Boolean = try {
        locked(context) {
            read(context)?.erasing
                ?: Store(context).use {
                    it.pendingPersonDeletionAdmission() == null
                }
        }
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: Exception) {
        true
    }
    /**
     * Client starts normally, Erasure and CloseWriters both launch the erasure activity, and
     * PersonDeletion opens `PersonDeletionRecoveryActivity`.
     */
    enum class Entry {
        Client,
        Erasure,
        CloseWriters,
        PersonDeletion
    }

    /**
     * Order matters: `hasErasureJournal` takes the first three entries as the journal files.
     */
    internal fun recoveryFiles(context: Context): List<File> =
        listOf(
            journalName,
            "$journalName.bak",
            "$journalName.new",
            lockName
        ).map { File(context.noBackupFilesDir, it) }

    // Only the journal files count; the lock file may exist on its own.
    internal fun hasErasureJournal(context: Context): Boolean =
        recoveryFiles(context)
            .take(3)
            .any(File::exists)

    /**
     * Any exception, including `requireReady` failing, yields false. `recoveryProcess` is cleared
     * only when normal startup goes ahead.
     */
    fun normalStartupAllowed(context: Context): Boolean {
        val allowed = runCatching {
            LocalDataStartup.requireReady(context)
            !cleanupProcess(context) &&
                entry(context) == Entry.Client
        }
            .getOrDefault(false)
        if (allowed) recoveryProcess = null
        return allowed
    }

    /**
     * Returns false when the process name can't be found, for example when no running process has
     * this pid.
     */
    internal fun cleanupProcess(context: Context): Boolean {
        val process = if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ) {
            Application.getProcessName()
        } else {
            context.getSystemService(ActivityManager::class.java)!!
                .runningAppProcesses
                ?.firstOrNull {
                    it.pid == android.os.Process.myPid()
                }
                ?.processName
        }
        return process == "${context.packageName}:erasure"
    }

    /**
     * Checks run in priority order. For example, with both an erasure plan and an admission
     * pending, the result is Erasure, and any journal file wins over all `Store` state.
     */
    internal fun entry(context: Context): Entry {
        if (hasErasureJournal(context)) return Entry.Erasure
        return Store(context).use { store ->
            when {
                store.pendingLocalClientErasure() != null ->
                    Entry.Erasure

                store.pendingPersonDeletionAdmission() != null ->
                    Entry.CloseWriters

                store.pendingDeletionReceiptAcknowledgement() != null ||
                    EncryptedDeletionReceiptVault(context)
                        .read() != null -> Entry.PersonDeletion

                EncryptedPersonDeletionVault(context)
                    .read()
                    ?.phase
                    ?.takeIf {
                        it != DeletionRequestPhase.Cancelled
                    } != null -> Entry.PersonDeletion

                else -> Entry.Client
            }
        }
    }

    /**
     * Returns true only when the caller should carry on as the normal Client. For every other
     * destination it launches the next screen and finishes the activity.
     */
    suspend fun enter(activity: Activity): Boolean {
        withContext(Dispatchers.IO) {
            LocalDataStartup.requireReady(activity)
        }
        // Cleared first, so a value left from an earlier entry can't authorize
        // `personDeletionDispatchAllowed`.
        recoveryProcess = null
        val recover = activity.intent.getStringExtra(
            erasureStart
        )
        // Set only from a ready, non-erasing journal whose nonce matched the incoming extra.
        var freshRecoverer: String? = null
        val destination = try {
            locked(activity) {
                // A finished journal is consumed only by the start it was written for.
                read(activity)
                    ?.takeIf { it.ready && recover == it.nonce }
                    ?.also { journal ->
                        validate(activity, journal)
                        // An erasing journal may be dropped only after `Store` records the erasure
                        // as complete. Otherwise `check` throws, the journal survives, and the
                        // catch below routes back to Erasure.
                        if (journal.erasing) {
                            Store(activity).use { store ->
                                check(
                                    store.isLocalClientErasureComplete(journal.id
                                    )
                                ) {
                                    "Finish the confirmed Client erasure."
                                }
                            }
                        }
                        if (!journal.erasing) freshRecoverer = journal.id
                        // Removing the journal lets `entry` below judge from `Store` state alone.
                        AtomicFile(
                            File(
                                activity.noBackupFilesDir,
                                journalName
                            )
                        )
                            .delete()
                    }
                // Writers were already closed for this admission by the journal just consumed, so
                // control goes straight to PersonDeletion instead of looping back through the
                // erasure process.
                entry(activity).let { entry ->
                    if (
                        entry == Entry.CloseWriters &&
                        freshRecoverer != null &&
                        Store(activity).use {
                            it.pendingPersonDeletionAdmission()?.id ==
                                freshRecoverer
                        }
                    ) Entry.PersonDeletion else entry
                }
            }
        } catch (failure: CancellationException) {
            // Cancellation is rethrown rather than treated as a failed hand-off.
            throw failure
        } catch (failure: Exception) {
            // While any journal file remains, the erasure process can resume, so the failure is
            // routed there. Without a journal it surfaces as a launch failure.
            if (!hasErasureJournal(activity)) {
                throw PersonDeletionRecoveryLaunchException(failure)
            }
            Entry.Erasure
        }
        // A launch failure here propagates unwrapped, unlike the CloseWriters and PersonDeletion
        // branches.
        if (destination == Entry.Erasure) launch(activity)
        if (destination == Entry.CloseWriters) {
            try {
                launch(activity)
            } catch (failure: Exception) {
                throw PersonDeletionRecoveryLaunchException(failure)
            }
        }
        if (destination == Entry.PersonDeletion) {
            try {
                recoveryProcess = RecoveryProcess(freshRecoverer)
                activity.startActivity(
                    Intent(
                        activity,
                        PersonDeletionRecoveryActivity::class.java
                    )
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                )
            } catch (failure: Exception) {
                throw PersonDeletionRecoveryLaunchException(failure)
            }
        }
        if (destination != Entry.Client) activity.finish()
        return destination == Entry.Client
    }

    fun launch(context: Context) {
        context.startActivity(
            Intent(
                context,
                LocalClientErasureActivity::class.java
            ).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        )
    }

    /**
     * Returns null when there is no journal, no erasure plan and no admission. A new journal gets
     * a fresh `Store.id()` nonce and is erasing only when an erasure plan exists.
     */
    suspend fun recover(activity: Activity): Intent? =
        locked(activity) {
            LocalDataStartup.requireReady(activity)
            check(cleanupProcess(activity)) {
                "Client erasure requires its isolated process."
            }
            var journal = read(activity) ?: Store(activity).use {
                val plan = it.pendingLocalClientErasure()
                when {
                    plan != null -> Journal(
                        plan.id,
                        Store.id(),
                        emptyMap(),
                        erasing = true
                    )

                    else -> it.pendingPersonDeletionAdmission()
                        ?.let { admitted ->
                            Journal(
                                admitted.id,
                                Store.id(),
                                emptyMap(),
                                erasing = false
                            )
                        }
                }
            } ?: return@locked null
            // Validation of the journal runs before any components are touched.
            validate(activity, journal)
            // A ready journal skips all work and returns the same nonce, so a repeat run after the
            // final write is harmless.
            if (!journal.ready) {
                val manager = activity.packageManager
                val components = components(activity)
                // Remember the original states before disabling, so they can be restored.
                val states = journal.components +
                    components
                        .filterNot(journal.components::containsKey)
                        .associateWith {
                            manager
                                .getComponentEnabledSetting(
                                    ComponentName(
                                        activity.packageName,
                                        it
                                    )
                                )
                        }
                journal = journal.copy(components = states)
                // Saved before disabling, so a crash partway through still leaves the states to
                // restore on disk.
                write(activity, journal)
                components.forEach {
                    manager.setComponentEnabledSetting(
                        ComponentName(activity.packageName, it),
                        PackageManager
                            .COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                    )
                }
                // Runs after disabling, so the other processes' components are disabled before
                // they are stopped.
                stopOtherProcesses(activity)
                // Checks again after the other processes are gone, since `Store` state may have
                // changed while they ran.
                validate(activity, journal)
                val plan = Store(activity).use { store ->
                    store.pendingLocalClientErasure()
                }
                // Only an erasure plan whose id matches the journal is completed. The journal is
                // marked erasing first, so a crash during `complete` resumes as an erasure.
                plan?.let {
                    check(it.id == journal.id) {
                        "Resume the confirmed Client erasure."
                    }
                    journal = journal.copy(erasing = true)
                    write(activity, journal)
                    LocalClientDataErasure(activity)
                        .complete(it)
                }
                // Only components still present are restored; saved names that are no longer
                // components are skipped.
                states.forEach { (name, state) ->
                    if (name in components) {
                        manager.setComponentEnabledSetting(
                            ComponentName(activity.packageName, name),
                            state,
                            PackageManager.DONT_KILL_APP
                        )
                    }
                }
                val client = activity.getSystemService(
                    ActivityManager::class.java
                )!!
                // Every task except this activity's own is removed, so the app restarts from the
                // new `MainActivity` task.
                client.appTasks.forEach { task ->
                    if (
                        task.taskInfo.persistentId !=
                        activity.taskId
                    ) {
                        task.finishAndRemoveTask()
                    }
                }
                // Processes that started while components were being re-enabled are stopped again.
                stopOtherProcesses(activity)
                // `ready` is written last and marks the hand-off as finished for `enter`.
                write(activity, journal.copy(ready = true))
            }
            Intent(
                activity,
                MainActivity::class.java
            )
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
                .putExtra(erasureStart, journal.nonce)
        }

    /**
     * An erasing journal is valid while its plan is pending, or once no plan remains and its
     * erasure is recorded complete. A non-erasing journal is valid while its id is the admission
     * or the plan, or once neither is pending and its deletion is cancelled. Otherwise `check`
     * throws `IllegalStateException`.
     */
    private fun validate(
        context: Context,
        journal: Journal
    ): Unit = Store(context).use { store ->
        val plan = store.pendingLocalClientErasure()
        val admitted = store.pendingPersonDeletionAdmission()
        if (journal.erasing) {
            check(
                plan?.id == journal.id ||
                    (
                        plan == null &&
                            store.isLocalClientErasureComplete(journal.id
                            )
                    )
            ) {
                "Resume the confirmed Client erasure."
            }
        } else {
            check(
                admitted?.id == journal.id ||
                    plan?.id == journal.id ||
                    (
                        admitted == null &&
                            plan == null &&
                            isPersonDeletionCancelled(
                                store,
                                journal.id
                            )
                    )
            ) {
                "Resume the confirmed Person deletion handoff."
            }
        }
    }

    /**
     * `MainActivity` and `LocalClientErasureActivity` are excluded, so they are never disabled.
     */
    private fun components(context: Context): Set<String> =
        appComponents(context)
            .map { it.className }
            .toSet() -
            setOf(
                MainActivity::class.java.name,
                LocalClientErasureActivity::class.java.name
            )

    /**
     * Kills every process with this uid and package, or a `package:` subprocess, other than this
     * one, then polls every 20 ms until none remain. After 10 s `withTimeout` throws
     * `TimeoutCancellationException`.
     */
    private suspend fun stopOtherProcesses(context: Context) {
        withTimeout(10_000L) {
            val runtime = context.getSystemService(
                ActivityManager::class.java
            )!!
            while (true) {
                // A null process list is treated as a failure rather than as no processes.
                val processes =
                    checkNotNull(runtime.runningAppProcesses) {
                        "Couldn't check this Client's running processes."
                    }.filter {
                        it.uid ==
                            android.os.Process.myUid() &&
                            it.pid !=
                            android.os.Process.myPid() &&
                            (
                                it.processName ==
                                    context.packageName ||
                                    it.processName.startsWith(
                                        context.packageName + ":"
                                    )
                                )
                    }
                if (processes.isEmpty()) break
                processes.forEach {
                    android.os.Process.killProcess(it.pid)
                }
                delay(20)
            }
        }
    }

    // The mutex guards this process; the file lock guards against the other processes.
    private suspend fun <T> locked(
        context: Context,
        block: suspend () -> T
    ): T = withContext(Dispatchers.IO) {
        // The lock file is created if missing and never deleted here. `channel.lock()` blocks
        // until the other process releases it, and `NOFOLLOW_LINKS` refuses to open the lock
        // through a symbolic link.
        mutex.withLock {
            FileChannel.open(
                File(
                    context.noBackupFilesDir,
                    lockName
                ).toPath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS
            ).use { channel ->
                channel.lock().use {
                    block()
                }
            }
        }
    }

    /**
     * `components` maps a component class name to its saved enabled state. `ready` defaults to
     * false and `erasing` to true.
     */
    internal data class Journal(
        val id: String,
        val nonce: String,
        val components: Map<String, Int>,
        val ready: Boolean = false,
        val erasing: Boolean = true
    )

    /**
     * `requestId` is null when recovery was not reached through a fresh non-erasing journal.
     */
    internal data class RecoveryProcess(
        val requestId: String?
    )

    /**
     * Decoding is strict: any deviation throws, and `enter` then sends a present journal to
     * Erasure.
     */
    private object JournalCodec {
        private const val ID = "id"
        private const val NONCE = "nonce"
        private const val COMPONENTS = "components"
        private const val ERASING = "erasing"
        private const val VERSION = "version"
        private const val READY = "ready"
        private const val CURRENT_VERSION = 2
        private val fields = setOf(
            VERSION,
            ID,
            NONCE,
            COMPONENTS,
            READY,
            ERASING
        )
        /**
         * Matches exactly 32 lowercase hex characters; uppercase fails.
         */
        private val identity = Regex("[0-9a-f]{32}")

        fun decode(text: String): Journal {
            val value = JSONObject(text)
            // The key set must equal `fields` exactly. A missing or extra key, for example an
            // added "note", makes the record unreadable.
            check(value.keys().asSequence().toSet() == fields) {
                "The saved Client erasure record is unreadable."
            }
            check(value.getInt(VERSION) == CURRENT_VERSION) {
                "The saved Client erasure record is unreadable."
            }
            val id = value.getString(ID)
            val nonce = value.getString(NONCE)
            check(
                id.matches(identity) &&
                    nonce.matches(identity)
            ) {
                "The saved Client erasure record is unreadable."
            }
            val components =
                value.getJSONObject(COMPONENTS)
            val states = components.keys()
                .asSequence()
                .associateWith {
                    // 0..4 spans `PackageManager`'s `COMPONENT_ENABLED_STATE_DEFAULT` through
                    // `COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED`.
                    components.getInt(it).also { state ->
                        check(state in 0..4)
                    }
                }
            return Journal(
                id,
                nonce,
                states,
                value.getBoolean(READY),
                value.getBoolean(ERASING)
            )
        }

        /**
         * Writes exactly the six keys that `decode` requires, so an encoded journal decodes back
         * to the same record.
         */
        fun encode(journal: Journal): ByteArray =
            JSONObject()
                .put(VERSION, CURRENT_VERSION)
                .put(ID, journal.id)
                .put(NONCE, journal.nonce)
                .put(ERASING, journal.erasing)
                .put(READY, journal.ready)
                .put(
                    COMPONENTS,
                    JSONObject(journal.components)
                )
                .toString()
                .toByteArray(Charsets.UTF_8)
    }

    private fun write(
        context: Context,
        journal: Journal
    ) {
        val file = AtomicFile(
            File(
                context.noBackupFilesDir,
                journalName
            )
        )
        val output = file.startWrite()
        try {
            output.write(JournalCodec.encode(journal))
            // `sync` makes the bytes durable before `finishWrite` commits the new file, so a crash
            // never leaves a half-written journal in place.
            output.fd.sync()
            file.finishWrite(output)
        } catch (failure: Exception) {
            // Discards the partial file and keeps any previous journal.
            file.failWrite(output)
            throw failure
        }
    }

    private fun read(context: Context): Journal? {
        val file = File(
            context.noBackupFilesDir,
            journalName
        )
        // With neither the journal nor its backup present, a leftover `.new` from an interrupted
        // write is deleted and no journal is reported.
        if (!file.exists() &&
            !File(file.path + ".bak").exists()
        ) {
            File(file.path + ".new").delete()
            return null
        }
        // `AtomicFile.openRead` restores the `.bak` copy when one exists. Decoding errors
        // propagate to the caller.
        return AtomicFile(file).openRead().use {
            JournalCodec.decode(
                it.reader(Charsets.UTF_8)
                    .buffered()
                    .readText()
            )
        }
    }
}
