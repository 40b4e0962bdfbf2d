package com.norsarix.app.ui.components

import android.graphics.BitmapFactory
import android.media.ExifInterface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.norsarix.app.portrait.CropBox
import com.norsarix.app.portrait.CropHandle
import com.norsarix.app.portrait.FittedRect
import com.norsarix.app.portrait.fitImageRect
import java.io.File

/**
 * Overlays the crop rectangle on the screenshot (a dimmed surround + bright frame) and lets the
 * operator move it or drag a corner handle to resize it. Drag is mapped from the on-screen
 * coordinates back into the fitted shot's normalised space via [hitHandle]/[CropBox.drag], so the
 * box tracks the finger.
 */
@Composable
fun ShotCropper(
    shot: File,
    box: CropBox,
    onBoxChange: (CropBox) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 220.dp,
) {
    val bounds = remember(shot) { displaySize(shot) }
    ShotCropperContent(shot, bounds, box, onBoxChange, modifier, height)
}

/**
 * Bytes-backed variant; the display size and EXIF orientation are read from the bytes.
 */
@Composable
fun ShotCropper(
    shot: ByteArray,
    box: CropBox,
    onBoxChange: (CropBox) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 220.dp,
) {
    // ByteArray equality is by identity, so a new array re-reads the size even if its contents
    // match, while a mutated array keeps the old size.
    val bounds = remember(shot) {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(shot, 0, shot.size, opts)
        // A missing or unreadable EXIF block counts as orientation 1 (normal), meaning no swap.
        val orientation = runCatching {
            shot.inputStream().use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) }
        }.getOrDefault(1)
        // If decoding fails, outWidth and outHeight stay negative; clamping to 1 keeps the fitted
        // rect from dividing by zero or going negative, so unreadable bytes act as a 1x1 image.
        val w = opts.outWidth.coerceAtLeast(1)
        val h = opts.outHeight.coerceAtLeast(1)
        val swap = when (orientation) {
            // EXIF orientations 5 to 8 (transpose, rotate 90, transverse, rotate 270) store the
            // image sideways, so the displayed width and height are the stored ones swapped.
            6, 8, 5, 7 -> true
            else -> false
        }
        if (swap) h to w else w to h
    }
    ShotCropperContent(shot, bounds, box, onBoxChange, modifier, height)
}

@Composable
private fun ShotCropperContent(
    shot: Any?,
    bounds: Pair<Int, Int>,
    box: CropBox,
    onBoxChange: (CropBox) -> Unit,
    modifier: Modifier,
    height: Dp,
) {
    // The pointerInput gesture is keyed on the image bounds only, so it would otherwise capture the
    // *first* box/onBoxChange and drag against that stale snapshot. rememberUpdatedState keeps the
    // latest box + callback visible without restarting the gesture.
    val boxState = androidx.compose.runtime.rememberUpdatedState(box)
    val onChangeState = androidx.compose.runtime.rememberUpdatedState(onBoxChange)

    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .testTag("portrait.cropper"),
    ) {
        // The gesture lives on the Box wrapping the image; the Canvas inside paints the frame that
        // tracks the live box.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(bounds) {
                    // Read the latest box/onBoxChange from the rememberUpdatedState holders (see the note above).
                    val touchSlopPx = 24.dp.toPx()
                    awaitEachGesture {
                        // This is recomputed on every gesture because the key is only the bounds,
                        // and the layout size can change between gestures.
                        val imageBounds = fitImageRect(
                            size.width.toFloat(),
                            size.height.toFloat(),
                            bounds.first,
                            bounds.second,
                        )
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // The handle is chosen once at the down and stays fixed for the whole
                        // drag, even if the finger leaves the corner.
                        val handle = hitHandle(down.position, cropRect(imageBounds, boxState.value), touchSlopPx)
                        down.consume()
                        var previous = down.position
                        var event = awaitPointerEvent()
                        while (true) {
                            // A change with no pointers ends the gesture.
                            val pointer = event.changes.firstOrNull() ?: break
                            if (!pointer.pressed) {
                                pointer.consume()
                                break
                            }
                            // The delta is measured from the previous event, not from the down
                            // position. Each move applies only its own movement to the latest box;
                            // a running total from the down would be applied again on every event.
                            val delta = pointer.position - previous
                            previous = pointer.position
                            pointer.consume()

                            // Pixel movement becomes a fraction of the fitted image, e.g. 30px
                            // across a 300px-wide image gives dxN = 0.1.
                            val dxN = if (imageBounds.width == 0f) 0f else delta.x / imageBounds.width
                            val dyN = if (imageBounds.height == 0f) 0f else delta.y / imageBounds.height
                            onChangeState.value(boxState.value.drag(handle, dxN, dyN))
                            event = awaitPointerEvent()
                        }
                    }
                },
        ) {
            AsyncImage(shot, contentDescription = "Shot", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            Canvas(modifier = Modifier.fillMaxSize()) {
                val imageBounds = fitImageRect(
                    size.width,
                    size.height,
                    bounds.first,
                    bounds.second,
                )
                val rect = cropRect(imageBounds, box)
                val dim = Path().apply {
                    // With even-odd fill, the inner rect cuts a hole, so only the area around the
                    // crop is dimmed.
                    fillType = PathFillType.EvenOdd
                    addRect(Rect(Offset.Zero, size))
                    addRect(rect)
                }
                drawPath(dim, Color.Black.copy(alpha = 0.45f))
                drawRect(Color.White, rect.topLeft, rect.size, style = Stroke(width = 2.dp.toPx()))
                val handleSize = 14.dp.toPx()
                // Handles are shifted inward by their size so they stay inside the frame.
                listOf(
                    Offset(rect.left, rect.top),
                    Offset(rect.right - handleSize, rect.top),
                    Offset(rect.left, rect.bottom - handleSize),
                    Offset(rect.right - handleSize, rect.bottom - handleSize),
                ).forEach { handle ->
                    drawRect(Color.White, handle, Size(handleSize, handleSize))
                }
            }
        }
    }
}

internal fun cropRect(image: FittedRect, box: CropBox): Rect =
    box.inFittedView(image).let { Rect(it.left, it.top, it.right, it.bottom) }

private fun hitHandle(pos: Offset, crop: Rect, slop: Float): CropHandle {
    // Each corner zone is a 2*slop square. When the box is smaller than that, the zones overlap
    // and only the corner on the nearer side of each axis counts (left and top win a tie). Every
    // other touch, including one outside the box, moves the box.
    fun near(x: Float, y: Float) = pos.x in (x - slop)..(x + slop) && pos.y in (y - slop)..(y + slop)
    val left = pos.x - crop.left <= crop.right - pos.x
    val top = pos.y - crop.top <= crop.bottom - pos.y
    return when {
        left && top && near(crop.left, crop.top) -> CropHandle.Nw
        !left && top && near(crop.right, crop.top) -> CropHandle.Ne
        left && !top && near(crop.left, crop.bottom) -> CropHandle.Sw
        !left && !top && near(crop.right, crop.bottom) -> CropHandle.Se
        else -> CropHandle.Move
    }
}

private fun displaySize(file: File): Pair<Int, Int> {
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, opts)
    val w = opts.outWidth.coerceAtLeast(1)
    val h = opts.outHeight.coerceAtLeast(1)
    val orientation = try {
        ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    } catch (e: Exception) {
        ExifInterface.ORIENTATION_NORMAL
    }
    return when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90,
        ExifInterface.ORIENTATION_ROTATE_270,
        ExifInterface.ORIENTATION_TRANSPOSE,
        ExifInterface.ORIENTATION_TRANSVERSE,
        -> h to w
        else -> w to h
    }
}
