package com.norsarix.app.ai

/** Box edges in thousandths of the image size, each within 0..1000. */
data class AiBounds(
    val left: Double,
    val top: Double,
    val right: Double,
    val bottom: Double
) {
    init {
        require(listOf(left, top, right, bottom).all { !it.isInfinite() && !it.isNaN() && it in 0.0..1000.0 })
        // Reversed edges and zero-width or zero-height boxes are rejected.
        require(left < right && top < bottom)
    }
}
