package feedback.kit

import android.content.Context
import java.io.File

/** Where the kit stages the screenshot and exported session dump. */
object FeedbackFiles {
    /**
     * Falls back to internal storage when external storage is unavailable. mkdirs runs on every
     * call, so the directory always exists.
     */
    fun dir(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "feedback")
            .also { it.mkdirs() }

    /**
     * A fixed name, so each capture overwrites the previous one.
     */
    fun screenPng(context: Context): File = File(dir(context), "screen.png")

    fun sessionJson(context: Context): File = File(dir(context), "session.json")
}
