package feedback.kit

import kotlin.sequences.Sequence

/**
 * Magnetic snapping for annotation rects against UI element boxes.
 *
 * 1. For each drawn edge (left/right/top/bottom) and optionally center, find the
 *    closest UI element coordinate within [threshold].
 * 2. When snapped, the edge jumps to that coordinate and a guide line is
 *    recorded for the renderer to draw.
 *
 * Usage:
 * ```
 * val (annotation, guides) = Snap.snapRect(
 *     left = dragLeft, top = dragTop, right = dragRight, bottom = dragBottom,
 *     boxes = listOf(btnBox, headerBox),
 *     snapCenterX = true,
 * )
 * ```
 */
object Snap {

    const val THRESHOLD: Double = 16.0

    /**
     * Snap a single coordinate [value] to the closest candidate coordinate
     * within [threshold], or return null if no candidate is close enough.
     */
    fun snapValue(value: Double, candidates: Sequence<Double>, threshold: Double = THRESHOLD): Double? {
        var best: Double? = null
        // Starting at threshold lets a candidate exactly threshold away still snap; with no
        // candidates, or none in range, the result stays null.
        var bestDist = threshold
        for (c in candidates) {
            val d = kotlin.math.abs(c - value)
            // Because the test is <=, a later candidate at equal distance replaces an earlier one,
            // so ties go to the later box coordinate.
            if (d <= bestDist) {
                bestDist = d
                best = c
            }
        }
        return best
    }

    /**
     * Snap the four edges of a rect independently (each edge chooses its own
     * closest UI coordinate). Only edges enabled by [snapLeft] etc. are
     * candidates.
     */
    fun snapRect(
        left: Double,
        top: Double,
        right: Double,
        bottom: Double,
        boxes: List<UiSnapBox>,
        snapLeft: Boolean = true,
        snapTop: Boolean = true,
        snapRight: Boolean = true,
        snapBottom: Boolean = true,
        snapCenterX: Boolean = false,
        snapCenterY: Boolean = false,
        threshold: Double = THRESHOLD,
    ): Pair<RegionAnnotation, ActiveGuides> {
        val xs = boxes.asSequence().flatMap { sequenceOf(it.left, it.right, it.centerX) }
        val ys = boxes.asSequence().flatMap { sequenceOf(it.top, it.bottom, it.centerY) }

        var L = left
        var T = top
        var R = right
        var B = bottom

        val v = mutableListOf<Double>()
        val h = mutableListOf<Double>()

        if (snapLeft) snapValue(L, xs, threshold)?.let { L = it; v.add(it) }
        if (snapRight) snapValue(R, xs, threshold)?.let { R = it; v.add(it) }
        // Centering runs after the edge snaps and uses the snapped L and R. Shifting both edges
        // can pull an edge that already snapped off its guide.
        if (snapCenterX) {
            val cx = (L + R) / 2.0
            snapValue(cx, xs, threshold)?.let {
                val dx = it - cx
                L += dx; R += dx; v.add(it)
            }
        }
        if (snapTop) snapValue(T, ys, threshold)?.let { T = it; h.add(it) }
        if (snapBottom) snapValue(B, ys, threshold)?.let { B = it; h.add(it) }
        if (snapCenterY) {
            val cy = (T + B) / 2.0
            snapValue(cy, ys, threshold)?.let {
                val dy = it - cy
                T += dy; B += dy; h.add(it)
            }
        }

        // Nothing above orders the edges, so R may end up below L. Swapping keeps width and height
        // non-negative.
        if (R < L) { val tmp = L; L = R; R = tmp }
        if (B < T) { val tmp = T; T = B; B = tmp }

        val vGuides = v.distinct()
        val hGuides = h.distinct()
        // A box counts as hit when a guide lies within 0.51 of its left, right or center on that
        // axis. Only the first six hits are kept.
        val hitBoxes = boxes.filter { b ->
            vGuides.any { g -> kotlin.math.abs(g - b.left) < 0.51 || kotlin.math.abs(g - b.right) < 0.51 || kotlin.math.abs(g - b.centerX) < 0.51 } ||
            hGuides.any { g -> kotlin.math.abs(g - b.top) < 0.51 || kotlin.math.abs(g - b.bottom) < 0.51 || kotlin.math.abs(g - b.centerY) < 0.51 }
        }
        val ann = AnnotationCoords.clamp(RegionAnnotation(L, T, R - L, B - T, ""))
        return ann to ActiveGuides(vGuides, hGuides, hitBoxes.take(6))
    }

    /**
     * Snap a whole annotation during a move: the most-magnetic axis wins
     * (left OR right OR center-x, and similarly for y). The [annotation]
     * is translated by the best snap delta.
     */
    fun snapTranslate(
        annotation: RegionAnnotation,
        boxes: List<UiSnapBox>,
        threshold: Double = THRESHOLD,
    ): Pair<RegionAnnotation, ActiveGuides> {
        val xs = boxes.asSequence().flatMap { sequenceOf(it.left, it.right, it.centerX) }
        val ys = boxes.asSequence().flatMap { sequenceOf(it.top, it.bottom, it.centerY) }

        val L = annotation.x
        val T = annotation.y
        val R = annotation.x + annotation.w
        val B = annotation.y + annotation.h
        val cx = (L + R) / 2
        val cy = (T + B) / 2

        data class Cand(val delta: Double, val guide: Double)
        fun best(value: Double, candidates: Sequence<Double>): Cand? {
            val s = snapValue(value, candidates, threshold) ?: return null
            return Cand(s - value, s)
        }

        // The smallest move wins on each axis. On equal distances minByOrNull keeps the first, so
        // left beats right and right beats center. Example: L=100 near 108 gives +8, R=200 near
        // 197 gives -3, so the rect shifts by -3.
        val dx = listOf(best(L, xs), best(R, xs), best(cx, xs)).filterNotNull().minByOrNull { kotlin.math.abs(it.delta) }
        val dy = listOf(best(T, ys), best(B, ys), best(cy, ys)).filterNotNull().minByOrNull { kotlin.math.abs(it.delta) }

        // An axis with no candidate in range is not moved.
        val moved = AnnotationCoords.translate(annotation, dx?.delta ?: 0.0, dy?.delta ?: 0.0)
        val vGuides = listOfNotNull(dx?.guide)
        val hGuides = listOfNotNull(dy?.guide)
        val hitBoxes = boxes.filter { b ->
            vGuides.any { g -> kotlin.math.abs(g - b.left) < 0.51 || kotlin.math.abs(g - b.right) < 0.51 || kotlin.math.abs(g - b.centerX) < 0.51 } ||
            hGuides.any { g -> kotlin.math.abs(g - b.top) < 0.51 || kotlin.math.abs(g - b.bottom) < 0.51 || kotlin.math.abs(g - b.centerY) < 0.51 }
        }
        return moved to ActiveGuides(vGuides, hGuides, hitBoxes.take(6))
    }
}
