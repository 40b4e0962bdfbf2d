/*
 * A debug-only broadcast receiver that sets up and restores local-erasure and person-recovery
 * fixtures, choosing its mode from intent extras. Each mode reads a JSON marker in
 * noBackupFilesDir and requires its nonce to match the intent's "nonce" extra. It then checks the
 * stored state and deletes the marker, so each token works only once. A success branch finishes
 * the async result with RESULT_OK, and any exception ends the work with result code 0. The prepare
 * path also records a FeedbackKit marker, starts a cache-writing thread, begins erasure, stores a
 * session, returns the process id and launches the handoff.
 */
package com.norsarix.app.capture

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Process
import android.os.SystemClock
import com.google.gson.Gson
import com.norsarix.app.BuildConfig
import com.norsarix.app.identity.LocalClientErasureActivity
import com.norsarix.app.identity.LocalClientErasureHandoff
import com.norsarix.app.identity.PersonDeletionRecoveryActivity
import com.norsarix.identity.EncryptedCredentialVault
import com.norsarix.identity.StoredSession
import com.norsarix.identity.TokenSet
import com.norsarix.storage.LocalClientExitInventory
import com.norsarix.storage.Store
import com.norsarix.storage.beginLocalClientErasure
import com.norsarix.storage.localClientExitReview
import com.norsarix.storage.pendingLocalClientErasure
import com.norsarix.storage.pendingPersonDeletionAdmission
import feedback.kit.FeedbackKit
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/** Debug-only receiver that prepares and restores Local Client Erasure and person recovery fixtures. */
class LocalClientErasureFixtureReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast open while the coroutine runs, and the PendingResult must be
        // finished only once.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // Set by each success branch so the fallback finish at the end runs only when none of
            // them finished the result.
            var reported = false
            try {
                // In a release build this throws, the catch below swallows it, and the result code
                // becomes 0.
                check(BuildConfig.DEBUG)
                if (intent.getBooleanExtra("restorePersonRecovery", false)) {
                    val marker = File(context.noBackupFilesDir, "person-recovery-fixture.json")
                    val expected = JSONObject(marker.readText())
                    // A missing nonce extra gives null, which never equals the stored string, so
                    // the check fails.
                    check(expected.getString("nonce") == intent.getStringExtra("nonce")) {
                        "A fresh fixture token is required."
                    }
                    Store(context).use { store ->
                        val admitted = store.pendingPersonDeletionAdmission()
                        // A null admission, or one whose id differs from the marker's "request",
                        // fails the restore.
                        check(admitted?.id == expected.getString("request"))
                    }
                    restoreComponent(
                        context,
                        ComponentName(context, PersonDeletionRecoveryActivity::class.java),
                        marker,
                    )
                    pending.resultCode = Activity.RESULT_OK
                    pending.finish()
                    reported = true
                    return@launch
                }
                val marker = File(context.noBackupFilesDir, "local-erasure-fixture.json")
                val expected = JSONObject(marker.readText())
                check(
                    expected.getString("nonce") == intent.getStringExtra("nonce")
                ) { "A fresh fixture token is required." }
                if (intent.getBooleanExtra("restoreHandoff", false)) {
                    // Restoring the handoff is allowed only when the marker recorded handoffFault
                    // as true.
                    check(expected.getBoolean("handoffFault"))
                    Store(context).use { store ->
                        val pending = checkNotNull(store.pendingLocalClientErasure())
                        check(
                            pending.review.personId == expected.getString("person") &&
                                pending.review.source == expected.getString("source") &&
                                pending.review.inventories.map { it.name }.sorted() ==
                                listOf("Erased process garage", "Erased process workshop")
                        )
                    }
                    restoreComponent(
                        context,
                        ComponentName(context, LocalClientErasureActivity::class.java),
                        marker,
                    )
                    pending.resultCode = Activity.RESULT_OK
                    pending.finish()
                    reported = true
                    return@launch
                }
                val prepared = Store(context).use { store ->
                    val review = store.localClientExitReview()
                    // Preparing needs exactly one inventory, whose id comes from the marker and
                    // whose name is workshop, plus an empty item snapshot for it.
                    check(
                        review.personId == expected.getString("person") &&
                            review.source == expected.getString("source") &&
                            review.inventories == listOf(
                                LocalClientExitInventory(
                                    expected.getString("inventory"),
                                    "Erased process workshop",
                                ),
                            ) &&
                            store.inventorySnapshot(
                                review.personId,
                                expected.getString("inventory"),
                            ).items.isEmpty()
                    )
                    // The token is consumed before any side effect, so a later failure still uses
                    // it up and a retry needs a new marker.
                    check(marker.delete()) { "This fixture token was already used." }
                    if (intent.getBooleanExtra("capture", false)) {
                        // This polls every 25 ms for up to 5 s, at most 200 checks, and a timeout
                        // throws, giving result code 0.
                        withTimeout(5_000) {
                            while (!FeedbackKit.displayCaptureReady.value) delay(25)
                        }
                    }
                    withContext(Dispatchers.Main) {
                        check(FeedbackKit.currentConfig != null)
                        FeedbackKit.recorder.action("former-client-memory-marker")
                        // The recorded action must show up in the serialized recorder snapshot
                        // before the session is exported.
                        val snapshot = Gson().toJson(FeedbackKit.recorder.snapshot())
                        check(snapshot.contains("former-client-memory-marker"))
                        FeedbackKit.exportSession(context)
                    }
                    val ready = CountDownLatch(1)
                    // The thread rewrites the cache file every 25 ms and never exits. It swallows
                    // IOExceptions and retries, and only its first successful write releases the
                    // latch.
                    Thread({
                        val cacheMarker = File(context.cacheDir, "former-client-writer.txt")
                        while (true) {
                            try {
                                cacheMarker.parentFile!!.mkdirs()
                                cacheMarker.writeText("Former Client writer")
                                ready.countDown()
                            } catch (_: IOException) {
                            }
                            SystemClock.sleep(25)
                        }
                    }, "Client erasure writer fixture").start()
                    // If no write succeeds within 5 s, await returns false and the fixture fails.
                    check(ready.await(5, TimeUnit.SECONDS))
                    // The value of beginLocalClientErasure becomes "prepared", whose review
                    // supplies the person id for the stored session.
                    store.beginLocalClientErasure(review)
                }
                EncryptedCredentialVault(context).write(
                    StoredSession(
                        prepared.review.personId,
                        TokenSet("fixture-access", "fixture-refresh", 5_000),
                        1_000,
                    ),
                )
                withContext(Dispatchers.Main) {
                    pending.resultCode = Activity.RESULT_OK
                    // The result data is this process id as a decimal string.
                    pending.setResultData(Process.myPid().toString())
                    pending.finish()
                    reported = true
                    // The handoff is launched only after the broadcast result has been finished.
                    LocalClientErasureHandoff.launch(context)
                }
            } catch (_: Exception) {
            }
            // This runs after an exception or a failed check, since every success path set
            // reported first.
            if (!reported) {
                pending.resultCode = 0
                pending.finish()
            }
        }
    }

    /**
     * Requires the component to be disabled now, consumes the marker, then resets the component to
     * its manifest default without killing the app.
     */
    private fun restoreComponent(context: Context, component: ComponentName, marker: File) {
        val packageManager = context.packageManager
        check(
            packageManager.getComponentEnabledSetting(component) ==
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        )
        // Deleting before enabling means one token can re-enable the component only once.
        check(marker.delete()) { "This fixture token was already used." }
        packageManager.setComponentEnabledSetting(
            component,
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
            PackageManager.DONT_KILL_APP,
        )
    }
}
