package feedback.kit

import kotlin.math.hypot

public object AnnotationCoords {

    /** The displayed sub-rect of an image shown via Fit inside a view of (viewWidth, viewHeight). */
    public fun fittedImageRect(
        viewWidth: Float,
        viewHeight: Float,
        imageWidth: Int,
        imageHeight: Int,
    ): FittedImageRect {
        // Degenerate sizes yield the whole view with no offset. A zero width or height here later
        // makes [viewBoxToNormalized] return null.
        if (viewWidth <= 0f || viewHeight <= 0f || imageWidth <= 0 || imageHeight <= 0) {
            return FittedImageRect(0f, 0f, viewWidth, viewHeight)
        }
        // The smaller scale keeps the whole image visible. A 1000x500 view with a 2000x2000 image
        // gives scale 0.25, a 500x500 image, left 250 and top 0.
        val scale = minOf(viewWidth / imageWidth, viewHeight / imageHeight)
        val displayedWidth = imageWidth * scale
        val displayedHeight = imageHeight * scale
        return FittedImageRect(
            left = (viewWidth - displayedWidth) / 2f,
            top = (viewHeight - displayedHeight) / 2f,
            width = displayedWidth,
            height = displayedHeight,
        )
    }

    /**
     * Converts a drag between two view-space corners into a normalized
     * (0..1000) box. Returns null if the drag is under 8px on either axis,
     * so a stray tap on the image never creates an invisible annotation.
     * Corners outside the image are clamped to its edge.
     */
    public fun viewBoxToNormalized(
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        fitted: FittedImageRect,
    ): RegionAnnotation? {
        if (fitted.width <= 0f || fitted.height <= 0f) return null

        // min/max make the drag direction irrelevant. Clamping comes before the 8px check, so a
        // drag mostly outside the image can still be rejected.
        val left = minOf(x1, x2).coerceIn(fitted.left, fitted.left + fitted.width)
        val top = minOf(y1, y2).coerceIn(fitted.top, fitted.top + fitted.height)
        val right = maxOf(x1, x2).coerceIn(fitted.left, fitted.left + fitted.width)
        val bottom = maxOf(y1, y2).coerceIn(fitted.top, fitted.top + fitted.height)

        val widthPx = right - left
        val heightPx = bottom - top
        if (widthPx < 8f || heightPx < 8f) return null

        val normalized = RegionAnnotation(
            x = (left - fitted.left) / fitted.width * 1000.0,
            y = (top - fitted.top) / fitted.height * 1000.0,
            w = widthPx / fitted.width * 1000.0,
            h = heightPx / fitted.height * 1000.0,
            text = "",
        )
        // Clamping again absorbs float rounding that could push x + w just past 1000.
        return clamp(normalized)
    }

    public fun normalizedToView(annotation: RegionAnnotation, fitted: FittedImageRect): FittedImageRect =
        FittedImageRect(
            left = fitted.left + (annotation.x / 1000.0 * fitted.width).toFloat(),
            top = fitted.top + (annotation.y / 1000.0 * fitted.height).toFloat(),
            width = (annotation.w / 1000.0 * fitted.width).toFloat(),
            height = (annotation.h / 1000.0 * fitted.height).toFloat(),
        )

    public fun clamp(annotation: RegionAnnotation): RegionAnnotation {
        val x = annotation.x.coerceIn(0.0, 1000.0)
        val y = annotation.y.coerceIn(0.0, 1000.0)
        // The bound uses the already clamped x, so x + w never exceeds 1000. The same holds for y
        // + h.
        val w = annotation.w.coerceIn(0.0, 1000.0 - x)
        val h = annotation.h.coerceIn(0.0, 1000.0 - y)
        return annotation.copy(x = x, y = y, w = maxOf(w, 0.0), h = maxOf(h, 0.0))
    }

    /** Whether a view-space point lands inside an annotation's on-screen box. */
    public fun contains(
        annotation: RegionAnnotation,
        viewX: Float,
        viewY: Float,
        fitted: FittedImageRect,
    ): Boolean {
        val r = normalizedToView(annotation, fitted)
        return viewX >= r.left && viewX <= r.left + r.width &&
            viewY >= r.top && viewY <= r.top + r.height
    }

    /** Whether a drag between two points moved less than 8px on both axes. */
    public fun nearlyEmpty(x1: Float, y1: Float, x2: Float, y2: Float): Boolean =
        kotlin.math.abs(x2 - x1) < 8f && kotlin.math.abs(y2 - y1) < 8f

    /** Maps a view-space point to normalized 0..1000 coordinates, clamped to the image. */
    public fun viewToNormalized(x: Float, y: Float, fitted: FittedImageRect): Pair<Double, Double> {
        // Flooring the divisor at 1px avoids dividing by zero for an empty rect.
        val nx = (x - fitted.left) / fitted.width.coerceAtLeast(1f) * 1000.0
        val ny = (y - fitted.top) / fitted.height.coerceAtLeast(1f) * 1000.0
        return nx.coerceIn(0.0, 1000.0) to ny.coerceIn(0.0, 1000.0)
    }

    /** View-space center of each resize handle on [r]: four corners plus four edge midpoints. */
    public fun handleCenters(r: FittedImageRect): Map<SnipHandle, Pair<Float, Float>> {
        val cx = r.left + r.width / 2f
        val cy = r.top + r.height / 2f
        return mapOf(
            SnipHandle.NW to (r.left to r.top),
            SnipHandle.N to (cx to r.top),
            SnipHandle.NE to (r.right to r.top),
            SnipHandle.E to (r.right to cy),
            SnipHandle.SE to (r.right to r.bottom),
            SnipHandle.S to (cx to r.bottom),
            SnipHandle.SW to (r.left to r.bottom),
            SnipHandle.W to (r.left to cy),
        )
    }

    /**
     * On-screen handle radius for [r]: [maxRadius], capped at a third of the
     * rect's shorter side. Returns `0` once that cap drops below 4px, i.e. the
     * rect is too small to show handles at all.
     */
    public fun handleRadius(r: FittedImageRect, maxRadius: Float): Float {
        // A 30x60 rect gives a cap of 10, so a maxRadius of 12 becomes 10.
        val cap = minOf(r.width, r.height) / 3f
        if (cap < 4f) return 0f
        return maxRadius.coerceAtMost(cap)
    }

    /**
     * The handles usable on [r] given a [handleR] already capped by
     * [handleRadius]. Corners are always present when any handles are.
     * Edge midpoints on an axis only appear when that side spans at least
     * twice the minimum gap (2.4 radii). No handles at all when both sides
     * are shorter than that gap.
     */
    public fun visibleHandles(r: FittedImageRect, handleR: Float): List<SnipHandle> {
        if (handleR <= 0f) return emptyList()
        val minGap = handleR * 2.4f
        val out = mutableListOf(SnipHandle.NW, SnipHandle.NE, SnipHandle.SE, SnipHandle.SW)
        if (r.width >= minGap * 2f) {
            out.add(SnipHandle.N)
            out.add(SnipHandle.S)
        }
        if (r.height >= minGap * 2f) {
            out.add(SnipHandle.E)
            out.add(SnipHandle.W)
        }
        // Corners were already added, so this late check is what drops every handle when both
        // sides are under the gap. With handleR 4 the gap is 9.6, and edge midpoints need a side
        // of at least 19.2.
        if (r.width < minGap && r.height < minGap) return emptyList()
        return out
    }

    /**
     * Hit-tests a view-space point against an annotation's handles. Handles win first, so a
     * drag starting on a corner/edge resizes; a point near the border resizes too
     * (edge-grab tolerance of at least 16px); a point anywhere inside the box moves it; anything
     * else returns null (empty canvas).
     *
     * Handles are only tested while they're actually shown (see [visibleHandles],
     * [handleRadius]).
     */
    public fun hitHandle(
        annotation: RegionAnnotation,
        viewX: Float,
        viewY: Float,
        fitted: FittedImageRect,
        slopPx: Float,
        maxHandleRadius: Float = slopPx / 2f,
    ): SnipHandle? {
        val r = normalizedToView(annotation, fitted)

        val handleR = handleRadius(r, maxHandleRadius)
        val visible = visibleHandles(r, handleR)
        var best: SnipHandle? = null
        // Only handles within slopPx of the point count. Because the test is `<=`, a later handle
        // in [visible] order wins a tie.
        var bestDist = slopPx
        if (visible.isNotEmpty()) {
            val centers = handleCenters(r)
            for (h in visible) {
                val c = centers[h] ?: continue
                val d = hypot((viewX - c.first).toDouble(), (viewY - c.second).toDouble()).toFloat()
                if (d <= bestDist) { bestDist = d; best = h }
            }
            if (best != null) return best
        }

        // The border grab zone is never narrower than 16px, so touch can still hit thin edges.
        val border = maxOf(slopPx, 16f)
        // Points just outside the box, within [border], also resize.
        val onBorder = hitBorderZone(r, viewX, viewY, border)
        if (onBorder != null) return onBorder

        // Move applies only inside the box and away from its border and handles.
        return if (contains(annotation, viewX, viewY, fitted)) SnipHandle.Move else null
    }

    /**
     * Which resize handle a near-border point touches, if any. Corners win so
     * a diagonal drag owns the full corner zone; otherwise the nearest edge.
     */
    public fun hitBorderZone(r: FittedImageRect, viewX: Float, viewY: Float, border: Float): SnipHandle? {
        // This is the box grown by [border] on every side; points beyond it never resize.
        val inFrameRegion = viewX >= r.left - border && viewX <= r.right + border &&
            viewY >= r.top - border && viewY <= r.bottom + border
        if (!inFrameRegion) return null
        val nearLeft = kotlin.math.abs(viewX - r.left) <= border &&
            kotlin.math.abs(viewX - r.left) <= kotlin.math.abs(viewX - r.right)
        val nearRight = kotlin.math.abs(viewX - r.right) <= border && !nearLeft
        val nearTop = kotlin.math.abs(viewY - r.top) <= border &&
            kotlin.math.abs(viewY - r.top) <= kotlin.math.abs(viewY - r.bottom)
        val nearBottom = kotlin.math.abs(viewY - r.bottom) <= border && !nearTop
        val insideX = viewX >= r.left && viewX <= r.right
        val insideY = viewY >= r.top && viewY <= r.bottom
        // Corners are tested before edges. On a rect narrower than twice [border], only the nearer
        // of left and right counts, and left (W, NW, SW) wins a tie.
        return when {
            nearTop && nearLeft -> SnipHandle.NW
            nearTop && nearRight -> SnipHandle.NE
            nearBottom && nearLeft -> SnipHandle.SW
            nearBottom && nearRight -> SnipHandle.SE
            nearTop -> SnipHandle.N
            nearBottom -> SnipHandle.S
            nearLeft -> SnipHandle.W
            nearRight -> SnipHandle.E
            else -> null
        }
    }

    /** Shifts an annotation by a normalized delta with the whole box staying in bounds. */
    public fun translate(annotation: RegionAnnotation, dx: Double, dy: Double): RegionAnnotation {
        // The upper bound uses the box's own size so its far edge stays at or below 1000. This
        // expects w and h of at most 1000, as [clamp] guarantees; otherwise coerceIn throws on the
        // empty range.
        val x = (annotation.x + dx).coerceIn(0.0, 1000.0 - annotation.w)
        val y = (annotation.y + dy).coerceIn(0.0, 1000.0 - annotation.h)
        return annotation.copy(x = x, y = y)
    }

    /**
     * Moves the edge(s) under [handle] to a normalized point, anchoring the opposite edges.
     * Only the touched edges change, the box keeps a minimum size of 12 and is clamped to the
     * image. Marker text persists from the input annotation.
     * Dragging an edge past the opposite one flips cleanly instead of going negative-size.
     */
    public fun resize(annotation: RegionAnnotation, handle: SnipHandle, normX: Double, normY: Double): RegionAnnotation {
        var l = annotation.x
        var t = annotation.y
        var r = annotation.x + annotation.w
        var b = annotation.y + annotation.h
        when (handle) {
            SnipHandle.NW -> { l = normX; t = normY }
            SnipHandle.N -> t = normY
            SnipHandle.NE -> { r = normX; t = normY }
            SnipHandle.E -> r = normX
            SnipHandle.SE -> { r = normX; b = normY }
            SnipHandle.S -> b = normY
            SnipHandle.SW -> { l = normX; b = normY }
            SnipHandle.W -> l = normX
            // Move leaves the box unchanged; [translate] handles moving.
            SnipHandle.Move -> return annotation
        }
        // Swapping before the minimum-size step is what turns an edge dragged past its opposite
        // into a flip instead of a negative size.
        if (r < l) { val tmp = l; l = r; r = tmp }
        if (b < t) { val tmp = t; t = b; b = tmp }
        val minSize = 12.0
        // The minimum size grows right and down from l and t. The final clamp can still cut it
        // near the far edge: l = 995 gives r = 1007, clamped to w = 5.
        if (r - l < minSize) r = l + minSize
        if (b - t < minSize) b = t + minSize
        return clamp(RegionAnnotation(x = l, y = t, w = r - l, h = b - t, text = annotation.text))
    }
}
