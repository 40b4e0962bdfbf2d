/*
 * Launches the app. onCreate runs start(), which starts a coroutine that asks the erasure handoff
 * whether this start may go on. The client, sync and feedback start only when it returns true
 * without throwing. Then the Compose content is set to either the app entry or a failure screen
 * picked by the exception's type. Each failure screen gets start as its retry, so a retry runs the
 * whole handoff again and replaces the content. Telemetry and sync are resolved through get() only
 * on the path where the handoff let the start through.
 */
package com.norsarix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.lifecycleScope
import com.norsarix.app.identity.LocalClientErasureHandoff
import com.norsarix.app.identity.LocalClientErasureLaunchFailure
import com.norsarix.app.identity.LocalDataStartupException
import com.norsarix.app.identity.LocalDataStartupScreen
import com.norsarix.app.identity.PersonDeletionRecoveryLaunchException
import com.norsarix.app.identity.PersonDeletionRecoveryLaunchFailure
import com.norsarix.app.sync.SyncCoordinator
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.ui.components.LocalCameraPhotoSource
import com.norsarix.app.ui.components.rememberDeviceCamera
import com.norsarix.app.ui.identity.AppEntry
import com.norsarix.app.ui.theme.InventorTheme
import dagger.Lazy
import dagger.hilt.android.AndroidEntryPoint
import feedback.kit.FeedbackKit
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * The launcher. The client starts only when the erasure handoff lets this start through; otherwise
 * enter() has already sent it on to erasure or deletion recovery and finished this activity.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    // Lazy like InventorApp's services, so a blocked start never builds telemetry.
    @Inject
    lateinit var telemetry: Lazy<ClientTelemetry>

    /**
     * Resolved only after the handoff passes, like telemetry.
     */
    @Inject
    lateinit var sync: Lazy<SyncCoordinator>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        start()
    }

    private fun start() {
        lifecycleScope.launch {
            val failure = try {
                // A false result returns before setContent, so this coroutine sets no content at
                // all.
                if (!LocalClientErasureHandoff.enter(this@MainActivity)) return@launch
                null
            } catch (e: CancellationException) {
                // Rethrown so that cancelling lifecycleScope, as when the activity is destroyed,
                // ends the coroutine instead of being shown as a launch failure.
                throw e
            } catch (e: Exception) {
                // Any other exception becomes the failure value. It both skips client startup and
                // chooses the screen below.
                e
            }
            // Only a clean pass starts the client, then sync, then feedback, in that order, before
            // any content is set.
            if (failure == null) {
                (application as InventorApp).startClient()
                sync.get().start()
                FeedbackKit.attach(this@MainActivity)
            }
            // Runs for both outcomes; a retry through ::start calls it again and replaces the
            // earlier content.
            setContent {
                InventorTheme {
                    // enter() throws unwrapped only when the erasure activity can't be started.
                    when (failure) {
                        // The device camera is provided only to the normal app entry; the failure
                        // screens get no photo source.
                        null -> CompositionLocalProvider(LocalCameraPhotoSource provides rememberDeviceCamera()) { AppEntry(telemetry = telemetry.get()) }
                        is LocalDataStartupException -> LocalDataStartupScreen(failure, ::start)
                        is PersonDeletionRecoveryLaunchException -> PersonDeletionRecoveryLaunchFailure(::start)
                        else -> LocalClientErasureLaunchFailure(::start)
                    }
                }
            }
        }
    }
}
