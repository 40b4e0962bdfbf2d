/*
 * Launches a coroutine that asks LocalClientErasureHandoff.recover for the next Intent, and falls
 * back to a fresh MainActivity task when it returns null. On success it starts that Intent and
 * finishes itself. If recovery throws, the screen is replaced with a blocking failure view whose
 * retry button runs the same recovery again. Cancellation is rethrown rather than treated as a
 * failure.
 */
package com.norsarix.app.identity

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.norsarix.app.MainActivity
import com.norsarix.app.ui.theme.InventorTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Runs in the ":erasure" process: finishes the handoff, then restarts the Client through the
 * Intent it returns, or normally when nothing was pending.
 */
class LocalClientErasureActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recover()
    }

    /**
     * Called from onCreate and again by the retry button. Each call starts a separate attempt in
     * lifecycleScope, which is cancelled when the activity is destroyed.
     */
    private fun recover() {
        lifecycleScope.launch {
            val next = try {
                // The fallback Intent uses NEW_TASK with CLEAR_TASK, so MainActivity starts in a
                // new task that replaces the existing one.
                LocalClientErasureHandoff.recover(this@LocalClientErasureActivity)
                    ?: Intent(this@LocalClientErasureActivity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            } catch (cancelled: CancellationException) {
                // Rethrowing keeps a cancelled scope from reaching the generic catch and showing
                // the failure screen.
                throw cancelled
            } catch (failure: Exception) {
                // Passing ::recover means Try again repeats the whole handoff, not just the start
                // of the activity.
                setContent { InventorTheme { LocalClientErasureLaunchFailure(onRetry = ::recover) } }
                return@launch
            }
            // Reached only when recovery returned an Intent or the fallback was built.
            startActivity(next)
            finish()
        }
    }
}

/**
 * Centres a heading, an explanation and a Try again button inside the safe drawing insets. Because
 * back presses are consumed, onRetry is the only action the screen offers.
 */
@Composable
internal fun LocalClientErasureLaunchFailure(onRetry: () -> Unit) {
    // Swallow back presses so this screen cannot be dismissed.
    BackHandler {}
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Erasing this Client", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(16.dp))
            Text("Erasure couldn't open. This Client stays unavailable until erasure finishes.")
            Spacer(Modifier.height(16.dp))
            Button(onClick = onRetry) { Text("Try again") }
        }
    }
}
