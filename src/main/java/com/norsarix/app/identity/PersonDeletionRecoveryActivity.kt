/*
 * Shows the deletion recovery screen only when LocalClientErasureHandoff.recoveryProcessReady() is
 * true; otherwise it restarts MainActivity in a cleared task and finishes. The screen receives the
 * view model, this activity and navigate, and calls navigate with the chosen destination, which
 * either reopens MainActivity or hands off to erasure.
 */
package com.norsarix.app.identity

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.norsarix.app.MainActivity
import com.norsarix.app.ui.theme.InventorTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class PersonDeletionRecoveryActivity : Hilt_PersonDeletionRecoveryActivity() {
    private val recovery: PersonDeletionRecoveryViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!LocalClientErasureHandoff.recoveryProcessReady()) {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
            // Returning here keeps a finishing activity from setting window flags or content.
            return
        }
        // FLAG_SECURE blocks screenshots and hides the recovery content in recent apps.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Back presses are swallowed while recovery is shown.
        onBackPressedDispatcher.addCallback(this) {}
        setContent {
            InventorTheme {
                PersonDeletionRecoveryScreen(recovery, this, ::navigate)
            }
        }
    }

    fun navigate(destination: DeletionRecoveryDestination) {
        when (destination) {
            DeletionRecoveryDestination.Client -> startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )

            DeletionRecoveryDestination.Erasure -> LocalClientErasureHandoff.launch(this)
        }
        // Finishing after either branch keeps this screen from staying on the back stack.
        finish()
    }
}
