package com.norsarix.app.portrait

/**
 * A crop of a photo as it is shown (EXIF orientation applied), in fractions of its width and
 * height: left l, top t, width w, height h. clamped() keeps it inside the photo and at least
 * MIN_SIDE on each side.
 */
data class CropBox(val l: Float, val t: Float, val w: Float, val h: Float) {
    val isWhole: Boolean get() = l == 0f && t == 0f && w == 1f && h == 1f

    fun clamped(): CropBox {
        val left = l.coerceIn(0f, 1f - MIN_SIDE)
        val top = t.coerceIn(0f, 1f - MIN_SIDE)
        return CropBox(left, top, w.coerceAtMost(1f - left).coerceAtLeast(MIN_SIDE), h.coerceAtMost(1f - top).coerceAtLeast(MIN_SIDE))
    }

    /** The box in view pixels over the image drawn at [image]. */
    fun inFittedView(image: FittedRect): FittedRect =
        FittedRect(image.left + l * image.width, image.top + t * image.height, w * image.width, h * image.height)

    /**
     * Moves the box, or the corner named by [handle], by dx and dy (fractions of the photo); the
     * opposite corner stays put, and the result is kept inside the photo.
     */
    fun drag(handle: CropHandle, dx: Float, dy: Float): CropBox {
        val right = l + w
        val bottom = t + h
        return when (handle) {
            CropHandle.Move -> CropBox((l + dx).coerceIn(0f, 1f - w), (t + dy).coerceIn(0f, 1f - h), w, h)
            CropHandle.Nw -> edges(l + dx, t + dy, right, bottom, movesLeft = true, movesTop = true)
            CropHandle.Ne -> edges(l, t + dy, right + dx, bottom, movesLeft = false, movesTop = true)
            CropHandle.Sw -> edges(l + dx, t, right, bottom + dy, movesLeft = true, movesTop = false)
            CropHandle.Se -> edges(l, t, right + dx, bottom + dy, movesLeft = false, movesTop = false)
        }.clamped()
    }

    private fun edges(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        movesLeft: Boolean,
        movesTop: Boolean,
    ): CropBox {
        // The moved edges stop MIN_SIDE short of the fixed ones and at the photo's border.
        val x0 = if (movesLeft) left.coerceIn(0f, right - MIN_SIDE) else left
        val x1 = if (movesLeft) right else right.coerceIn(left + MIN_SIDE, 1f)
        val y0 = if (movesTop) top.coerceIn(0f, bottom - MIN_SIDE) else top
        val y1 = if (movesTop) bottom else bottom.coerceIn(top + MIN_SIDE, 1f)
        return CropBox(x0, y0, x1 - x0, y1 - y0)
    }

    companion object {
        val WHOLE = CropBox(0f, 0f, 1f, 1f)
        private const val MIN_SIDE = 0.02f

        /** A model's box [left, top, right, bottom] in thousandths of the photo (0..1000). */
        fun fromModelBbox(bbox: List<Double>): CropBox {
            require(bbox.size == 4) { "A model box has four edges." }
            val (left, top, right, bottom) = bbox.map { (it / 1_000.0).toFloat() }
            return CropBox(left, top, right - left, bottom - top).clamped()
        }
    }
}
