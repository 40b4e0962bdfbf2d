package com.norsarix.app.portrait

import kotlin.math.min

/** A rectangle in view pixels, such as where a fitted image is drawn. */
data class FittedRect(val left: Float, val top: Float, val width: Float, val height: Float) {
    val right: Float get() = left + width
    val bottom: Float get() = top + height
}

/**
 * Where an image of imageWidth x imageHeight pixels is drawn in a view of viewWidth x viewHeight
 * when scaled to fit (ContentScale.Fit): as large as fits, centred.
 */
fun fitImageRect(viewWidth: Float, viewHeight: Float, imageWidth: Int, imageHeight: Int): FittedRect {
    val scale = min(viewWidth / imageWidth, viewHeight / imageHeight)
    val width = imageWidth * scale
    val height = imageHeight * scale
    return FittedRect((viewWidth - width) / 2f, (viewHeight - height) / 2f, width, height)
}
