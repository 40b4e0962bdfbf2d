package com.norsarix.app.identity

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import com.norsarix.storage.SchemaResetRequired
import com.norsarix.storage.Store

/**
 * Opens the Store to check that local app data is usable.
 *
 * If the Store requires a schema reset, it restores the default enabled state of the application
 * components and requests clearing of application user data. Once that request succeeds, the
 * Application is remembered so later calls report [State.ResetRequested] without reopening the Store.
 */
internal object LocalDataStartup {
    internal enum class State {
        Ready,
        ResetRequested,
        ResetFailed,
    }

    private var resettingApplication: Context? = null

    fun requireReady(context: Context) {
        val startupState =
            try {
                prepare(context)
            } catch (failure: Exception) {
                // Only failures other than SchemaResetRequired reach here, because prepare handles
                // that one itself.
                throw LocalDataOpenException(failure)
            }
        if (startupState != State.Ready) {
            throw LocalDataResetException(startupState)
        }
    }

    /**
     * Serialised so concurrent callers cannot both request a clear or race on
     * resettingApplication.
     */
    @Synchronized
    fun prepare(context: Context): State {
        // Compared by identity. After a successful clear request, later calls skip reopening the
        // Store.
        if (resettingApplication === context.applicationContext) return State.ResetRequested
        return try {
            // Opened only as a check and closed at once.
            Store(context).close()
            State.Ready
        } catch (required: SchemaResetRequired) {
            try {
                // Runs before the clear request, so component states are reset even if the process
                // ends afterwards.
                restoreDefaultComponents(context)
                val activityManager = context.getSystemService(ActivityManager::class.java)!!
                if (activityManager.clearApplicationUserData()) {
                    resettingApplication = context.applicationContext
                    State.ResetRequested
                } else {
                    State.ResetFailed
                }
            } catch (e: Exception) {
                State.ResetFailed
            }
        }
    }

    private fun restoreDefaultComponents(context: Context) {
        val packageManager = context.packageManager
        appComponents(context).forEach { component ->
            packageManager.setComponentEnabledSetting(
                component,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP,
            )
        }
    }
}
