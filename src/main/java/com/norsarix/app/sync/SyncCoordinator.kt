package com.norsarix.app.sync

import com.norsarix.app.data.repository.DataChangeNotifier
import com.norsarix.app.data.repository.LocalInventories
import com.norsarix.app.identity.CloudIdentity
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.identity.CloudUse
import com.norsarix.storage.cloudInventories
import com.norsarix.storage.pendingCloudCreation
import com.norsarix.storage.pendingPresetChanges
import com.norsarix.storage.syncRequest
import com.norsarix.sync.CloudSynchronizer
import com.norsarix.sync.HttpPresetTransport
import com.norsarix.sync.PresetSyncPhase
import com.norsarix.sync.PresetSyncReport
import com.norsarix.sync.PresetSynchronizer
import com.norsarix.sync.R2ReplicaTransport
import com.norsarix.sync.SyncPhase
import com.norsarix.sync.SyncReport
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

/**
 * Runs the background synchronization: whenever local changes leave unsynchronized work behind,
 * a synchronization pass starts by itself.
 *
 * Each pass publishes its reports. After a pass that applied changes, [DataChangeNotifier] is
 * raised so open lists refresh.
 */
@Singleton
class SyncCoordinator @Inject constructor(
    private val local: LocalInventories,
    private val identity: CloudIdentity,
    private val changes: DataChangeNotifier,
    private val telemetry: ClientTelemetry
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var started = false

    private val engine: CloudSynchronizer by lazy {
        CloudSynchronizer(
            local.store,
            identity.session,
            R2ReplicaTransport("https://api.example", telemetry.httpClient(30L))
        )
    }

    /** The preset synchronizer. */
    private val presetEngine: PresetSynchronizer by lazy {
        PresetSynchronizer(
            local.store,
            identity.session,
            HttpPresetTransport("https://api.example", telemetry.httpClient(30L))
        )
    }

    /** Last preset synchronization report. */
    private val _presetReport = MutableStateFlow<PresetSyncReport?>(null)
    val presetReport: StateFlow<PresetSyncReport?> = _presetReport.asStateFlow()

    private val _reports = MutableStateFlow<List<SyncReport>>(emptyList())
    /** The last synchronization's outcomes, for status surfaces. */
    val reports: StateFlow<List<SyncReport>> = _reports.asStateFlow()

    @Synchronized
    fun start() {
        // With @Synchronized, this guard ensures the change collector is launched only once,
        // however often start is called.
        if (started) return
        started = true
        scope.launch {
            changes.localIntents
                .debounce(400)      // a burst of writes settles into one run
                .collect {
                    // Without a configured account, the burst is dropped. It is not retried later.
                    if (!identity.configured) return@collect
                    // Only synchronize when the signed-in person has unsynchronized presets or inventories.
                    val pending = try {
                        val person = identity.session.personId()
                        person != null && (
                            local.store.pendingPresetChanges(person).size > 0 ||
                                local.store.cloudInventories(person).any {
                                    local.store.pendingCloudCreation(person, it) ||
                                        local.store.syncRequest(person, it).operations.isNotEmpty()
                                }
                            )
                    } catch (ce: CancellationException) {
                        // Cancellation is rethrown so that cancelling the scope stops the
                        // collector instead of reading as "not pending".
                        throw ce
                    } catch (_: Exception) {
                        // If the pending check fails, it counts as nothing pending, so no pass
                        // starts.
                        false
                    }
                    if (pending) synchronize(CloudUse.BackgroundSync)
                }
        }
    }

    /**
     * One synchronization pass. No-op without a configured account. Failures are not thrown: they
     * mark the reports as failed. Cancellation is rethrown.
     */
    suspend fun synchronize(use: CloudUse = CloudUse.ForegroundAction) {
        if (!identity.configured) return

        val results = try {
            engine.synchronize(use)
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            // Keep the previous reports but mark each one failed, so status surfaces show the
            // failure. An empty list stays empty. Returning here means the preset pass is skipped.
            _reports.value = _reports.value.map { it.copy(phase = SyncPhase.Failed) }
            return
        }
        // Inventory reports are published before the preset pass runs.
        _reports.value = results

        // Preset failures degrade to a failed report.
        val presets = try {
            presetEngine.synchronize(use)
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            PresetSyncReport(PresetSyncPhase.Failed)
        }
        // A null preset result leaves the previous preset report in place.
        if (presets != null) _presetReport.value = presets

        // A pass counts as having applied changes when any report is UpToDate or PersonDeleted.
        val changed = results.any { it.phase == SyncPhase.UpToDate || it.phase == SyncPhase.PersonDeleted }
        // Any non-null preset result also raises the notifier, even a failed one.
        if (changed || presets != null) changes.notifyChanged()
    }
}
