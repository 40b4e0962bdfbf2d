package com.norsarix.app.portrait

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Decodes a retained photo, turns it upright by its EXIF orientation (the crop box is drawn on the
 * upright photo), cuts out the box and encodes the result as a JPEG. Edges round outwards, so the
 * crop keeps at least one pixel each way.
 */
fun cropRetainedPhoto(source: ByteArray, crop: CropBox): ByteArray {
    val decoded = BitmapFactory.decodeByteArray(source, 0, source.size)
        ?: throw IllegalArgumentException("Couldn't read this Photo.")
    val orientation = runCatching {
        source.inputStream().use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    val upright = orientBitmap(decoded, orientation)
    try {
        val box = crop.clamped()
        val left = floor(box.l * upright.width).toInt().coerceIn(0, upright.width - 1)
        val top = floor(box.t * upright.height).toInt().coerceIn(0, upright.height - 1)
        val right = ceil((box.l + box.w) * upright.width).toInt().coerceIn(left + 1, upright.width)
        val bottom = ceil((box.t + box.h) * upright.height).toInt().coerceIn(top + 1, upright.height)
        val cropped = Bitmap.createBitmap(upright, left, top, right - left, bottom - top)
        try {
            return ByteArrayOutputStream().use { output ->
                check(cropped.compress(Bitmap.CompressFormat.JPEG, 90, output)) { "Couldn't prepare this Photo." }
                output.toByteArray()
            }
        } finally {
            if (cropped !== upright) cropped.recycle()
        }
    } finally {
        if (upright !== decoded) upright.recycle()
        decoded.recycle()
    }
}
