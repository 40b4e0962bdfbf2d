/*
 * Turns a retained Shot's bytes into an upright JPEG whose longer side is at most 1600px. prepare
 * reads only the header first, so oversize or unreadable images are rejected before any pixels are
 * decoded. It then decodes with a power-of-two sample size, rotates by the EXIF orientation,
 * scales down if the image is still over 1600px and compresses at quality 85. Up to three bitmaps
 * can exist at once, and the nested finally blocks give each one exactly one recycle call, even
 * when compression fails.
 */
package com.norsarix.app.ai

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import com.norsarix.app.portrait.orientBitmap
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max

object AiShots {
    // Decodes a Shot, applies its EXIF orientation and re-encodes it as a JPEG
    // of at most 1600px per side.
    fun prepare(bytes: ByteArray): ByteArray {
        // Header-only pass: it fills outWidth and outHeight without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Rejects images over 8192px a side or over 33,554,432 pixels in total with
        // IllegalArgumentException. Undecodable bytes leave the sizes outside 1..8192, so they
        // fail here too.
        require(
            bounds.outWidth in 1..8192 &&
                bounds.outHeight in 1..8192 &&
                bounds.outWidth.toLong() * bounds.outHeight <= 33_554_432,
        ) { "Choose a valid Photo up to 8192 pixels per side and 32 megapixels." }

        // Doubles the sample while halving again would still keep the long side at 1600 or more.
        // For 4000x3000, 4000/2=2000≥1600 gives sample=2, then 4000/4=1000 stops, so the decode is
        // about 2000x1500.
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1600) {
            sample *= 2
        }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
            inSampleSize = sample
        }) ?: throw IllegalStateException("Couldn't read the retained Shot.")
        // portrait only ever holds a bitmap distinct from decoded, so the two are recycled
        // separately.
        var portrait: Bitmap? = null
        try {
            portrait = ByteArrayInputStream(bytes).use {
                orientBitmap(
                    decoded,
                    ExifInterface(it).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL,
                    ),
                )
            }.takeIf { it !== decoded }
            // The long side is scaled to 1600 and the ratio is kept. For example, 2000x1500 gets
            // scale 0.8 and becomes 1600x1200, and neither side drops below 1px.
            val scaled = (portrait ?: decoded).let { oriented ->
                if (max(oriented.width, oriented.height) <= 1600) {
                    // A bitmap that is already small enough becomes scaled itself. Clearing
                    // portrait moves its recycling to the inner finally.
                    oriented.also { portrait = null }
                } else {
                    val scale = 1600f / max(oriented.width, oriented.height)
                    Bitmap.createScaledBitmap(
                        oriented,
                        (oriented.width * scale).toInt().coerceAtLeast(1),
                        (oriented.height * scale).toInt().coerceAtLeast(1),
                        true,
                    )
                }
            }
            try {
                return ByteArrayOutputStream().use { output ->
                    check(scaled.compress(Bitmap.CompressFormat.JPEG, 85, output)) {
                        "Couldn't prepare the retained Shot."
                    }
                    output.toByteArray()
                }
            } finally {
                // Frees scaled only when it is neither decoded nor a still-tracked portrait, since
                // the outer finally frees those.
                if (scaled !== decoded && scaled !== portrait) scaled.recycle()
            }
        } finally {
            // decoded is recycled on every path, and portrait only while it is still tracked
            // separately from scaled.
            portrait?.recycle()
            if (portrait !== decoded) decoded.recycle()
        }
    }
}
