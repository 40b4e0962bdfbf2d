package feedback.kit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import java.io.File

/**
 * Debug-only broadcast commands.
 *
 * Usage:
 * adb shell am broadcast -a feedback.kit.OPEN_COMPOSER
 * adb shell am broadcast -a feedback.kit.OPEN_COMPOSER --es screenshot /sdcard/Android/data/pkg/files/cap.png
 * adb shell am broadcast -a feedback.kit.EXPORT_SESSION
 */
class FeedbackCommandReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent?,
    ) {
        // Non-debuggable builds drop every command before the action is even read.
        if (!context.isDebuggable()) return
        // A null intent or an unknown action falls through and does nothing.
        when (intent?.action) {
            ACTION_OPEN_COMPOSER -> {
                val path = intent.getStringExtra(EXTRA_SCREENSHOT)
                // A missing, nonexistent or zero-length screenshot path becomes null instead of a
                // File.
                FeedbackKit.openComposer(path?.let(::File)?.takeIf { it.exists() && it.length() > 0 })
            }
            ACTION_EXPORT_SESSION -> FeedbackKit.exportSession(context)
        }
    }

    private fun Context.isDebuggable(): Boolean =
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    companion object {
        const val ACTION_OPEN_COMPOSER = "feedback.kit.OPEN_COMPOSER"
        const val ACTION_EXPORT_SESSION = "feedback.kit.EXPORT_SESSION"
        /**
         * Key for the --es string extra shown in the usage above.
         */
        const val EXTRA_SCREENSHOT = "screenshot"
    }
}
