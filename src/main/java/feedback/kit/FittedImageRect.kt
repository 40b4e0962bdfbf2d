package feedback.kit

/** A rectangle in view pixels given as left, top, width, height; also where a Fit image is drawn. */
data class FittedImageRect(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
) {
    val right: Float get() = left + width
    val bottom: Float get() = top + height
}
