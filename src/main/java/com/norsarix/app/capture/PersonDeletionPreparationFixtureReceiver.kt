/*
 * Sets up a one-shot person-deletion preparation scenario in the background when a broadcast
 * arrives, then reports the process id and restarts the main screen. The broadcast is kept open
 * with goAsync and worked on an IO coroutine. A marker file and matching nonce are checked first,
 * then the store's empty starting state, and only then is the marker consumed. A writer thread is
 * started, a cloud session attached and the deletion prepared, and the runtime lock file is
 * swapped for a directory. Any Exception on the way, including a failed check, ends in
 * RESULT_CANCELED.
 */
package com.norsarix.app.capture

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import android.util.AtomicFile
import com.norsarix.app.BuildConfig
import com.norsarix.app.MainActivity
import com.norsarix.app.identity.ClientPersonDeletion
import com.norsarix.app.util.PreferencesManager
import com.norsarix.identity.CloudSession
import com.norsarix.identity.ConfirmedPersonDeletion
import com.norsarix.identity.EncryptedCredentialVault
import com.norsarix.identity.EncryptedPersonDeletionVault
import com.norsarix.identity.IdentityChallenge
import com.norsarix.identity.PersonDeletionRequest
import com.norsarix.identity.PersonDeletionReview
import com.norsarix.identity.RefreshProvider
import com.norsarix.identity.TokenSet
import com.norsarix.storage.Store
import com.norsarix.storage.pendingLocalClientErasure
import com.norsarix.storage.pendingPersonDeletionAdmission
import com.norsarix.storage.resumeCloudPerson
import feedback.kit.FeedbackKit
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PersonDeletionPreparationFixtureReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The pending result must be finished once; handled records that the success path already
        // finished it, so the cancel branch at the end is skipped.
        val pending = goAsync()
        // A standalone SupervisorJob scope on the IO dispatcher, not bound to any component
        // lifecycle.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            var handled = false
            try {
                check(BuildConfig.DEBUG && "https://api-dev.example".isEmpty())
                val marker = File(context.noBackupFilesDir, "person-preparation-fixture.json")
                // A missing or unparsable marker throws here and leads to the cancel result.
                val parsed = JSONObject(marker.readText())
                // The intent's nonce extra must equal the marker's; a missing extra compares as
                // null and fails.
                check(parsed.getString("nonce") == intent.getStringExtra("nonce")) { "Check failed." }
                // use closes the store when the block ends, on failure as well.
                Store(context).use { store ->
                    check(
                        store.localPerson() == parsed.getString("localPerson") &&
                            store.localInventorySnapshots().isEmpty() &&
                            store.pendingPersonDeletionAdmission() == null &&
                            store.pendingLocalClientErasure() == null
                    )
                    // The marker is deleted only after every state check passes, so a repeated
                    // broadcast fails at the read above.
                    check(marker.delete()) { "This fixture token was already used." }
                    // Runs on the main thread and needs FeedbackKit already configured before
                    // recording the action.
                    withContext(Dispatchers.Main) {
                        check(FeedbackKit.currentConfig != null)
                        FeedbackKit.recorder.action("former-person-deletion-memory-marker")
                    }
                    // This thread keeps rewriting the writer file until the process stops.
                    val witness = CountDownLatch(1)
                    Thread(
                        {
                            // Each cycle writes a new file through AtomicFile and replaces the
                            // base file only in finishWrite.
                            val plain = AtomicFile(File(context.cacheDir, "person-deletion-writer.txt"))
                            var generation = 0L
                            while (true) {
                                val stream = plain.startWrite()
                                try {
                                    // Content is pid and counter, such as "4321:0", then "4321:1"
                                    // about 25 ms later.
                                    stream.write("${Process.myPid()}:$generation".toByteArray())
                                    stream.fd.sync()
                                    plain.finishWrite(stream)
                                } catch (error: Exception) {
                                    // failWrite drops the partial file; rethrowing ends the loop
                                    // and the thread.
                                    plain.failWrite(stream)
                                    throw error
                                }
                                // Only the first countDown releases the wait; later calls find the
                                // count already at zero.
                                witness.countDown()
                                SystemClock.sleep(25)
                                generation++
                            }
                        },
                        "Person deletion writer fixture",
                    ).start()
                    // Waits up to 5 seconds for the first completed write; a timeout returns false
                    // and fails the check.
                    check(witness.await(5, TimeUnit.SECONDS))
                    val localPerson = Store.id()
                    val cloudPerson = Store.id()
                    store.resumeCloudPerson(localPerson, cloudPerson)
                    // Renewal always throws, and the session clock is fixed at 1000.
                    val session = CloudSession(
                        EncryptedCredentialVault(context),
                        object : RefreshProvider {
                            override suspend fun renew(refreshToken: String): TokenSet = error("No fixture renewal")
                        },
                    ) { 1000L }
                    session.attach(localPerson, TokenSet("fixture-access", "fixture-refresh", 5000L), cloudPerson)
                    val deletion = PersonDeletionRequest(null, EncryptedPersonDeletionVault(context))
                    val preferences = PreferencesManager(context, store)
                    val clientDeletion = ClientPersonDeletion(store, session, deletion, preferences)
                    val review = clientDeletion.review(localPerson)
                    // The request id comes from the marker, and the times 1000 and 1300 repeat the
                    // challenge window.
                    val confirmed = ConfirmedPersonDeletion(
                        PersonDeletionReview(parsed.getString("request"), localPerson, emptyList(), 1300L),
                        IdentityChallenge(Store.id(), "e".repeat(64), 1000L, 1300L),
                        "fixture-access",
                        "fixture-proof",
                    )
                    // Combines the review computed above with the fixture confirmation.
                    clientDeletion.prepare(review, confirmed)
                }
                // Replace the runtime lock file with a directory of the same name.
                val lockPath = File(context.noBackupFilesDir, "client-erasure-runtime.lock")
                // Short-circuits in order: it deletes only an existing regular file and creates
                // the directory only after that delete succeeds.
                check(
                    lockPath.isFile &&
                        lockPath.delete() &&
                        lockPath.mkdir()
                )

                // The result data carries this process id for the sender.
                withContext(Dispatchers.Main) {
                    pending.resultCode = Activity.RESULT_OK
                    pending.resultData = Process.myPid().toString()
                    pending.finish()
                    handled = true
                    // NEW_TASK is needed when starting an activity from a receiver context;
                    // CLEAR_TASK drops any existing task.
                    context.startActivity(
                        Intent(context, MainActivity::class.java)
                            .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK,
                            ),
                    )
                }
            } catch (_: Exception) {
            }
            // Reached after any caught Exception before the success block finished the result.
            if (!handled) {
                pending.resultCode = Activity.RESULT_CANCELED
                pending.finish()
            }
        }
    }
}
