/*
 * Installs a process-wide crash handler that reports to telemetry and then defers to the prior
 * handler, and launches a loop in the caller's scope that passes a not-responding check to
 * observeAnr. A single AutoCloseable in active owns both, and closing it releases them.
 */
package com.norsarix.app.telemetry

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Reports uncaught exceptions to [ClientTelemetry] and polls ActivityManager once a
 * second for a not-responding state of this process. The returned handle undoes both.
 */
@Singleton
class RuntimeDiagnostics @Inject constructor(
    private val telemetry: ClientTelemetry,
    @param:ApplicationContext private val context: Context
) {
    private var active: AutoCloseable? = null

    @Synchronized
    fun start(scope: CoroutineScope): AutoCloseable {
        // A repeated start returns the open handle, so no second handler is chained and the new
        // scope is ignored.
        active?.let { return it }

        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        val fatalHandler = Thread.UncaughtExceptionHandler { thread, failure ->
            runCatching { telemetry.exception(failure, true) }
            // runCatching above keeps a telemetry failure from blocking this delegation.
            previousHandler?.uncaughtException(thread, failure)
        }
        val observer: Job = scope.launch {
            val activityManager = context.getSystemService(ActivityManager::class.java)
            while (isActive) {
                telemetry.observeAnr {
                    activityManager?.processesInErrorState.orEmpty().any {
                        // Matches this process by pid and uid in the not-responding condition. A
                        // null ActivityManager or null list counts as no match.
                        it.pid == Process.myPid() &&
                            it.uid == Process.myUid() &&
                            it.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING
                    }
                }
                delay(1_000L)
            }
        }
        val connection = object : AutoCloseable {
            override fun close() =
                synchronized(this@RuntimeDiagnostics) {
                    // The identity check makes close idempotent and keeps a stale handle from
                    // tearing down a newer session.
                    if (active === this) {
                        observer.cancel()
                        // Restores only if nobody replaced our handler since, so a later installer
                        // is not overwritten.
                        if (Thread.getDefaultUncaughtExceptionHandler() === fatalHandler) {
                            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
                        }
                        active = null
                    }
                }
        }
        Thread.setDefaultUncaughtExceptionHandler(fatalHandler)
        active = connection
        return connection
    }
}
