package feedback.kit

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

internal object ScreenshotCapture {

    /** Longest edge after downscaling. */
    private const val MAX_EDGE = 1080
    private const val JPEG_QUALITY = 80

    /**
     * Encode [src] as JPEG into [dest] and return the file (recycles [src]). On i/o
     * failure [dest] may be absent or partial — callers never receive null and the
     * file's existence is not guaranteed.
     */
    fun encode(src: Bitmap, dest: File): File {
        // After this, src must not be used: it is either returned as is or recycled.
        val scaled = scale(src)
        try {
            FileOutputStream(dest).use { out ->
                scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            }
        } catch (_: Exception) {
            // best-effort: dest may be partial; caller treats a missing file as failure
        } finally {
            // Runs even when writing fails, so the bitmap is always released.
            scaled.recycle()
        }
        // Returned even on failure, so callers must check the file itself.
        return dest
    }

    /**
     * Resolve the display capture for [activity]: a non-empty [provided] file is
     * decoded and downscaled; below Android 11, or without the accessibility
     * service, a NeedsPermission outcome is delivered; otherwise the service
     * captures. A failed capture with the service connected yields a placeholder.
     */
    internal fun prepare(activity: Activity, provided: File?, onResult: (CaptureOutcome) -> Unit) {
        // A missing or zero-length file counts as not provided and falls through to a live
        // capture.
        val held = provided?.takeIf { it.exists() && it.length() > 0L }
        if (held != null) {
            decodeAndDeliver(activity, held, onResult)
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            deliver(activity, CaptureOutcome.NeedsPermission(sdkTooOld = true), onResult)
            return
        }
        // Either a live connection or the enabled setting is enough to try a capture.
        if (!FeedbackScreenshotService.connected.value && !FeedbackScreenshotService.isEnabled(activity)) {
            // Display capture needs the accessibility service.
            deliver(activity, CaptureOutcome.NeedsPermission(sdkTooOld = false), onResult)
            return
        }
        FeedbackScreenshotService.capture { bitmap ->
            if (bitmap == null) {
                // Rechecked after a null bitmap to tell a failed grab from a stopped service.
                if (FeedbackScreenshotService.connected.value) {
                    deliver(activity, CaptureOutcome.Ready(writeJpeg(activity, scale(placeholder(activity, failed = true)))), onResult)
                } else {
                    // Service stopped between the check and the grab.
                    deliver(activity, CaptureOutcome.NeedsPermission(sdkTooOld = false), onResult)
                }
            } else {
                deliver(activity, CaptureOutcome.Ready(writeJpeg(activity, scale(bitmap))), onResult)
            }
        }
    }

    /** Decodes [screenshot] on a background thread, falling back to the failure placeholder. */
    private fun decodeAndDeliver(activity: Activity, screenshot: File, onResult: (CaptureOutcome) -> Unit) {
        // Decoding and JPEG writing stay off the UI thread, and delivery hops back to it.
        Thread {
            val bmp = BitmapFactory.decodeFile(screenshot.absolutePath)
            val ready = writeJpeg(activity, scale(bmp ?: placeholder(activity, failed = true)))
            deliver(activity, CaptureOutcome.Ready(ready), onResult)
        }.start()
    }

    private fun deliver(activity: Activity, outcome: CaptureOutcome, onResult: (CaptureOutcome) -> Unit) {
        // Outcomes for a finishing or destroyed activity are dropped, and onResult is then never
        // called.
        if (activity.isFinishing || activity.isDestroyed) return
        activity.runOnUiThread { onResult(outcome) }
    }

    /** Dark card explaining that the display wasn't captured. */
    private fun placeholder(activity: Activity, failed: Boolean): Bitmap {
        val dm = activity.resources.displayMetrics
        // Clamped to 1 because createBitmap rejects zero dimensions.
        val w = dm.widthPixels.coerceAtLeast(1)
        val h = dm.heightPixels.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(0xFF1A1A1A.toInt())
        val canvas = android.graphics.Canvas(bmp)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        paint.color = android.graphics.Color.WHITE
        paint.textSize = 36f
        paint.typeface = android.graphics.Typeface.DEFAULT
        val line1 = if (failed) "Display capture failed" else "No display capture"
        val line2 = if (failed) "Close this and send feedback again"
                    else "Enable Screenshot capture in Accessibility"
        // The first line's baseline sits at mid-height, with the second 56px below and a 48px left
        // margin.
        canvas.drawText(line1, 48f, h / 2f, paint)
        canvas.drawText(line2, 48f, h / 2f + 56f, paint)
        return bmp
    }

    private fun scale(src: Bitmap): Bitmap {
        val longEdge = maxOf(src.width, src.height)
        // Never upscales; small bitmaps come back unchanged.
        if (longEdge <= MAX_EDGE) return src
        // Example: 1440x3120 scales by 1080/3120 to 498x1080.
        val scale = MAX_EDGE.toFloat() / longEdge
        // Very thin images could round to zero, so each side is kept at least 1.
        val w = (src.width * scale).roundToInt().coerceAtLeast(1)
        val h = (src.height * scale).roundToInt().coerceAtLeast(1)
        val out = Bitmap.createScaledBitmap(src, w, h, true)
        // createScaledBitmap can return src itself, which must then stay alive.
        if (out != src) src.recycle()
        return out
    }

    private fun writeJpeg(activity: Activity, bitmap: Bitmap): File {
        val file = File(activity.cacheDir, "feedback-${System.currentTimeMillis()}.jpg")
        return encode(bitmap, file)
    }
}
