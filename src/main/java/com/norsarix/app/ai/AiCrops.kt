/*
 * Crops an encoded image to a box on a 0–1000 scale and re-encodes it as JPEG at quality 90. A
 * header-only decode first rejects sides outside 1..8192 or over 32 million pixels; a null or
 * full-frame box returns the input bytes unchanged.
 */
package com.norsarix.app.ai

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream
import kotlin.math.ceil
import kotlin.math.floor

object AiCrops {
    fun crop(bytes: ByteArray, bounds1000: AiBounds?): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        check(bounds.outWidth in 1..8192 && bounds.outHeight in 1..8192 && bounds.outWidth.toLong() * bounds.outHeight <= 32_000_000L) {
            "Couldn't read the retained Shot."
        }
        if (bounds1000 == null || bounds1000 == AiBounds(0.0, 0.0, 1000.0, 1000.0)) return bytes
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("Couldn't read the retained Shot.")
        try {
            // Near edges floor and far edges ceil so the crop covers the box, keeping at least one
            // pixel: width 640, left 250 → 160, right 251 → 161.
            val left = floor(bounds1000.left * bitmap.width / 1000.0).toInt().coerceIn(0, bitmap.width - 1)
            val top = floor(bounds1000.top * bitmap.height / 1000.0).toInt().coerceIn(0, bitmap.height - 1)
            val right = ceil(bounds1000.right * bitmap.width / 1000.0).toInt().coerceIn(left + 1, bitmap.width)
            val bottom = ceil(bounds1000.bottom * bitmap.height / 1000.0).toInt().coerceIn(top + 1, bitmap.height)
            val crop = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
            try {
                val output = ByteArrayOutputStream()
                check(crop.compress(Bitmap.CompressFormat.JPEG, 90, output)) { "Couldn't prepare this Photo." }
                return output.toByteArray()
            } finally {
                // createBitmap may hand back the source itself; the outer finally recycles that
                // one.
                if (crop !== bitmap) crop.recycle()
            }
        } finally {
            bitmap.recycle()
        }
    }
}
