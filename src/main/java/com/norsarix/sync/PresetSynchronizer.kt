/*
 * Synchronizes a signed-in person's presets with a remote transport. It downloads a snapshot,
 * sends each pending change, downloads again if anything was sent, then reports the conflict and
 * pending counts. Store calls run through withCloudAccess with access captured once per run, so if
 * that access ends the result is null.
 */
package com.norsarix.sync

import com.norsarix.identity.AuthorizationState
import com.norsarix.identity.CloudSession
import com.norsarix.identity.CloudUse
import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.ProviderUnavailable
import com.norsarix.identity.SignInRequired
import com.norsarix.reconciliation.PresetUpdateRequired
import com.norsarix.storage.CloudAccess
import com.norsarix.storage.CloudAccessEnded
import com.norsarix.storage.Store
import com.norsarix.storage.acceptPresetReceipt
import com.norsarix.storage.acceptPresetSnapshot
import com.norsarix.storage.captureCloudAccess
import com.norsarix.storage.cloudPersonDenied
import com.norsarix.storage.denyCloudPerson
import com.norsarix.storage.hasCloudAccess
import com.norsarix.storage.pendingPresetChanges
import com.norsarix.storage.presetConflicts
import com.norsarix.storage.withCloudAccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PresetSynchronizer(private val store: Store, private val session: CloudSession, private val transport: PresetTransport) {
  /**
   * Serializes runs on this instance so their snapshot and change steps never interleave.
   */
  private val mutex = Mutex()
  /**
   * Reuses the run's captured access, or captures new access if the failure came before capture,
   * and returns null if that access has ended.
   */
  private fun report(person: String, phase: PresetSyncPhase, access: CloudAccess?): PresetSyncReport? =
    try { store.withCloudAccess(access ?: store.captureCloudAccess(person)) { PresetSyncReport(phase, pendingPresetChanges(person).size, presetConflicts(person).size) } } catch (_: CloudAccessEnded) { null }

  /**
   * Cancellation is rethrown. Exceptions with no specific catch become a Failed report.
   */
  suspend fun synchronize(use: CloudUse = CloudUse.ForegroundAction): PresetSyncReport? = withContext(Dispatchers.IO) { mutex.withLock {
    if (use == CloudUse.Idle || use == CloudUse.LocalWork) return@withLock null
    val person = session.personId() ?: return@withLock null; var access: CloudAccess? = null; var token: String? = null
    try {
      // A denial already recorded in the store is checked before the session state. Both branches
      // deny the person and notify the session.
      if (store.cloudPersonDenied(person)) { store.denyCloudPerson(person); session.personDeleted(person); return@withLock PresetSyncReport(PresetSyncPhase.PersonDeleted) }
      if (session.state(person) == AuthorizationState.PersonDeleted) { store.denyCloudPerson(person); session.personDeleted(person); return@withLock PresetSyncReport(PresetSyncPhase.PersonDeleted) }
      val current = store.captureCloudAccess(person); access = current
      // Background runs with nothing pending skip the token request and all network calls.
      if (use == CloudUse.BackgroundSync && store.withCloudAccess(current) { pendingPresetChanges(person).isEmpty() }) return@withLock null
      // The empty block only confirms that access is still valid after the token fetch. A null
      // token throws, which ends as a Failed report.
      token = session.tokenFor(use, person); val authorization = PersonAuthorization(person, token ?: error("Required value was null.")); store.withCloudAccess(current) { Unit }
      val remote = transport.snapshot(authorization); store.withCloudAccess(current) { acceptPresetSnapshot(person, remote) }
      val pending = store.withCloudAccess(current) { pendingPresetChanges(person) }
      // Each change is sent only after access is rechecked, and its receipt is stored before the
      // next send.
      pending.forEach { request -> store.withCloudAccess(current) { Unit }; val receipt = transport.change(authorization, request); store.withCloudAccess(current) { acceptPresetReceipt(person, request, receipt) } }
      // Re-reads the server state once changes were sent.
      if (pending.isNotEmpty()) { store.withCloudAccess(current) { Unit }; val after = transport.snapshot(authorization); store.withCloudAccess(current) { acceptPresetSnapshot(person, after) } }
      store.withCloudAccess(current) { val conflicts = presetConflicts(person).size; val remaining = pendingPresetChanges(person).size
        // Conflicts outrank remaining changes. For example, 1 conflict and 3 pending gives
        // NeedsReview, 0 and 3 gives Pending, and 0 and 0 gives UpToDate.
        PresetSyncReport(if (conflicts > 0) PresetSyncPhase.NeedsReview else if (remaining > 0) PresetSyncPhase.Pending else PresetSyncPhase.UpToDate, remaining, conflicts) }
    } catch (_: PresetUpdateRequired) { report(person, PresetSyncPhase.WaitingForUpdate, access) } catch (_: PersonDeleted) { store.denyCloudPerson(person); session.personDeleted(person); PresetSyncReport(PresetSyncPhase.PersonDeleted) } catch (_: SignInRequired) { token?.let { session.accessRejected(it, person) { access?.let { captured -> store.hasCloudAccess(captured) } == true } }; report(person, PresetSyncPhase.SignInRequired, access) } catch (_: ProviderUnavailable) { report(person, PresetSyncPhase.Offline, access) } catch (_: CloudAccessEnded) { null } catch (failure: CancellationException) { throw failure } catch (_: Exception) { report(person, PresetSyncPhase.Failed, access) }
  } }
}
