/*
 * Integer rectangle stored by its edges, with sizes clamped at zero, plus translation and
 * bounding-union helpers.
 */
package feedback.kit

internal data class ScreenRect(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    /**
     * Clamped, so an inverted rect such as left 10, right 4 reports width 0, not -6.
     */
    val width: Int  get() = (right - left).coerceAtLeast(0)
    val height: Int get() = (bottom - top).coerceAtLeast(0)
    val isEmpty: Boolean get() = width <= 0 || height <= 0

    /** Translate to coordinates relative to [origin]. */
    fun relativeTo(origin: ScreenRect): ScreenRect = ScreenRect(
        left   = left   - origin.left,
        top    = top    - origin.top,
        right  = right  - origin.left,
        bottom = bottom - origin.top,
    )

    companion object {
        fun union(rects: List<ScreenRect>): ScreenRect {
            // An empty list gives a 1x1 rect at the origin, so isEmpty is false.
            if (rects.isEmpty()) return ScreenRect(0, 0, 1, 1)
            // For example, (0,0,10,10) and (5,5,20,8) give (0,0,20,10).
            return ScreenRect(
                left   = rects.minOf { it.left },
                top    = rects.minOf { it.top },
                right  = rects.maxOf { it.right },
                bottom = rects.maxOf { it.bottom },
            )
        }
    }
}
