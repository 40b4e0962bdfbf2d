/*
 * Draws numbered region annotations over a screenshot that is letterboxed into the canvas, and
 * turns single-pointer gestures into select, create, move and resize edits. Positions are
 * converted between view pixels and a 0–1000 scale relative to the fitted image rectangle. One
 * gesture coroutine hit-tests at touch-down, tracks the drag with snapping against the supplied
 * snap boxes, and commits in a finally block. It shares the draft rectangle, active guides and
 * dragged handle with the Canvas through Compose state. The parent owns the annotation list and
 * selection: every edit is reported through the onSelect, onCreate and onChange callbacks, and the
 * overlay redraws from what comes back.
 */
package feedback.kit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp

// Color palette cycled by annotation index.
val RegionColors = listOf(
    Color(0xFF00E5FF),
    Color(0xFFFF2D55),
    Color(0xFF7CFF6B),
    Color(0xFFFFD60A),
    Color(0xFFBF5AF2),
)

/**
 * Translucent dark fill that dims everything outside the selected or draft rectangle.
 */
private val VeilColor = Color(0xCC07080A)
/**
 * Snap-guide lines and highlighted snap boxes use this colour.
 */
private val GuideColor = Color(0xFFFF2D55)
private val HandleFill = Color.White
private val HandleStroke = Color(0xFF00E5FF)

/**
 * Annotation canvas: numbered region rectangles drawn over the screenshot.
 * Drag on empty space to create a region; drag a region to move it;
 * drag a selection handle to resize. A tap selects a region or clears the selection.
 */
@Composable
fun SnipOverlay(
    annotations: List<RegionAnnotation>,
    selectedIndex: Int?,
    snapBoxes: List<UiSnapBox>,
    imageWidth: Int,
    imageHeight: Int,
    enabled: Boolean,
    onSelect: (Int?) -> Unit,
    onCreate: (RegionAnnotation) -> Unit,
    onChange: (Int, RegionAnnotation) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Set by onSizeChanged; it stays zero until the first layout, so the fitted rect is computed
    // from a zero canvas before then.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }

    // gesture-local state
    var draftStart by remember { mutableStateOf<Offset?>(null) }
    // Both draft ends are view-pixel points. They are non-null only while a create gesture is in
    // progress, and the Canvas draws the draft from them.
    var draftEnd by remember { mutableStateOf<Offset?>(null) }
    // Guides found by the latest snap. The gesture sets them and the Canvas draws them; they are
    // reset to empty when the gesture ends.
    var activeGuides by remember { mutableStateOf(ActiveGuides()) }
    // handle currently being dragged
    var dragHandle by remember { mutableStateOf<SnipHandle?>(null) }

    // Recomputed only when the canvas or image size changes. It is the letterboxed image area that
    // every normalized-to-view conversion is relative to.
    val fitted = remember(canvasSize, imageWidth, imageHeight) {
        AnnotationCoords.fittedImageRect(canvasSize.width.toFloat(), canvasSize.height.toFloat(), imageWidth, imageHeight)
    }

    val handleRadius = 10.dp
    val measurer = rememberTextMeasurer()
    // Platform touch slop in pixels. A pointer that moves less than this is a tap, not a drag.
    val touchSlopPx = LocalViewConfiguration.current.touchSlop

    // Stable refs so the gesture coroutine always sees current values.
    val annotationsRef = rememberUpdatedState(annotations)
    val selectedRef = rememberUpdatedState(selectedIndex)
    val snapRef = rememberUpdatedState(snapBoxes)
    val fittedRef = rememberUpdatedState(fitted)
    // pointerInput is keyed only on enabled, so the gesture loop is not restarted when these
    // lambdas change; reading them through refs keeps it calling the latest ones.
    val onSelectRef = rememberUpdatedState(onSelect)
    val onCreateRef = rememberUpdatedState(onCreate)
    val onChangeRef = rememberUpdatedState(onChange)

    Box(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { canvasSize = it },
    ) {
        // When disabled, no pointer handling is attached, so the overlay only draws.
        val geometryGestureModifier = if (enabled) {
            Modifier.pointerInput(enabled) {
                // Handle hit tolerance never drops below 24px, even when the platform slop is
                // smaller; for example, a touch slop of 8px still gives a 24px handle hit area.
                val slop = maxOf(touchSlopPx, 24f)
                val handleRadiusPx = handleRadius.toPx()
                awaitEachGesture {
                    // Downs already consumed by another handler are ignored. Consuming this one
                    // stops other handlers from acting on it.
                    val down = awaitFirstDown(requireUnconsumed = true)
                    down.consume()

                    // The layout, list and selection are captured once so the whole hit-test runs
                    // against one consistent snapshot.
                    val fittedAtDown = fittedRef.value
                    val anns = annotationsRef.value
                    val selIdx = selectedRef.value

                    // --- phase 1: hit-test ---
                    val startX = down.position.x
                    // The down position is in view pixels; each hit test maps it through
                    // fittedAtDown.
                    val startY = down.position.y

                    // check the selected region's handles first, then the top-most region
                    val selAnn = selIdx?.let { anns.getOrNull(it) }

                    // These four variables record the hit-test outcome: which handle or Move is
                    // dragged, whether a new region is being drawn, which index is edited, and the
                    // region as it was when the gesture started.
                    var activeHandle: SnipHandle? = null
                    var isCreate = false
                    var targetIdx: Int? = selIdx
                    var selectedAnnAtStart: RegionAnnotation? = null

                    // 1a. selected region handles
                    if (selAnn != null) {
                        // The selected region's handles are tested first, so a handle that
                        // overlaps another region still resizes the selected one.
                        activeHandle = AnnotationCoords.hitHandle(selAnn, startX, startY, fittedAtDown, slop, handleRadiusPx)
                        if (activeHandle != null) selectedAnnAtStart = selAnn
                    }

                    // 1b. top-most region under finger
                    if (activeHandle == null) {
                        // The highest index wins because later annotations are drawn later and so
                        // appear on top. A region counts as hit inside its body or on one of its
                        // handles.
                        val hitIdx = anns.indices.lastOrNull { i ->
                            val a = anns[i]
                            if (AnnotationCoords.contains(a, startX, startY, fittedAtDown)) return@lastOrNull true
                            if (AnnotationCoords.hitHandle(a, startX, startY, fittedAtDown, slop, handleRadiusPx) != null) return@lastOrNull true
                            false
                        }
                        if (hitIdx != null) {
                            targetIdx = hitIdx
                            selectedAnnAtStart = anns[hitIdx]
                            // determine handle within this region
                            val h = AnnotationCoords.hitHandle(anns[hitIdx], startX, startY, fittedAtDown, slop, handleRadiusPx)
                            // A touch inside the body with no handle under it moves the whole
                            // region.
                            activeHandle = h ?: SnipHandle.Move
                            // Selection changes on touch-down, so the region is already shown as
                            // selected while it is dragged.
                            onSelectRef.value(hitIdx)
                        } else {
                            // empty space — create
                            isCreate = true
                            targetIdx = null
                            // Both ends start at the down point; the Canvas draws nothing until
                            // the draft is larger than 2–4px.
                            draftStart = down.position
                            draftEnd = down.position
                            dragHandle = null
                        }
                    } else {
                        // Set at once only for handles of the already-selected region; a newly hit
                        // region gets it on its first drag event.
                        dragHandle = activeHandle
                    }

                    // --- phase 2: drag tracking ---
                    val annAtDown = selectedAnnAtStart
                    // This stays false until the pointer moves beyond touch slop. The finally
                    // block uses it to tell a tap from a drag.
                    var dragging = false
                    try {
                        while (true) {
                            // The loop follows only the pointer that went down. A missing pointer
                            // or a release ends the gesture.
                            val event = awaitPointerEvent(PointerEventPass.Main)
                            val pointer = event.changes.firstOrNull { it.id == down.id }
                            if (pointer == null) {
                                break
                            }
                            // Either check ends the gesture on release, even if another handler
                            // already consumed the up change.
                            if (!pointer.pressed || pointer.changedToUpIgnoreConsumed()) {
                                pointer.consume()
                                break
                            }
                            val pos = pointer.position
                            if (!dragging) {
                                val dist = (pos - down.position).getDistance()
                                // Movement inside the slop is consumed but ignored, so small
                                // jitter still ends as a tap.
                                if (dist < touchSlopPx) {
                                    pointer.consume()
                                    continue
                                }
                                dragging = true
                            }
                            pointer.consume()

                            val fittedNow = fittedRef.value
                            // Layout and snap boxes are re-read on every event, so changes made
                            // during a drag are picked up.
                            val boxes = snapRef.value

                            if (isCreate) {
                                draftEnd = pos
                                dragHandle = null
                                // snap guides for the draft rect preview
                                val s = draftStart ?: down.position
                                val raw = AnnotationCoords.viewBoxToNormalized(s.x, s.y, pos.x, pos.y, fittedNow)
                                if (raw != null) {
                                    // Only the edges under the moving finger snap. Dragging from
                                    // (100,100) to (50,200) gives goingRight false and goingDown
                                    // true, so the left and bottom edges snap.
                                    val goingRight = pos.x >= s.x
                                    val goingDown = pos.y >= s.y
                                    val rawLeft = raw.x
                                    val rawTop = raw.y
                                    val rawRight = raw.x + raw.w
                                    val rawBottom = raw.y + raw.h
                                    val snapped = Snap.snapRect(
                                        rawLeft, rawTop, rawRight, rawBottom, boxes,
                                        snapLeft = !goingRight, snapTop = !goingDown,
                                        snapRight = goingRight, snapBottom = goingDown,
                                    )
                                    activeGuides = snapped.second
                                }
                            } else if (activeHandle != null && targetIdx != null && selectedAnnAtStart != null) {
                                // Base is the previous event's snapped result. Move adds the
                                // finger's movement since touch-down to the region as it was at
                                // touch-down, while resize puts the dragged edge of base at the
                                // finger's absolute position.
                                val base: RegionAnnotation = selectedAnnAtStart
                                // The finger position is converted with the current fitted rect so
                                // the edit lands in normalized units.
                                val (nxF, nyF) = AnnotationCoords.viewToNormalized(pos.x, pos.y, fittedNow)
                                val next = if (activeHandle == SnipHandle.Move) {
                                    // The touch-down point goes through the same mapping, so the
                                    // delta is in the same normalized units and is added to the
                                    // region as it was at touch-down, not to the previous event's
                                    // result.
                                    val (oxF, oyF) = AnnotationCoords.viewToNormalized(down.position.x, down.position.y, fittedNow)
                                    AnnotationCoords.translate(annAtDown ?: base, nxF - oxF, nyF - oyF)
                                } else {
                                    AnnotationCoords.resize(base, activeHandle, nxF, nyF)
                                }
                                // Snapping moves only the edges the handle drives, as chosen in
                                // snapAnnotation.
                                val snapped = snapAnnotation(next, activeHandle, boxes)
                                // keep the original text
                                selectedAnnAtStart = snapped.first.copy(text = base.text)
                                // The edit is reported on every move event, not just at release.
                                // The `!!` is sound because the value was assigned on the line
                                // above.
                                onChangeRef.value(targetIdx, selectedAnnAtStart!!)
                                activeGuides = snapped.second
                                dragHandle = activeHandle
                            }
                        }
                    } finally {
                        // --- phase 3: commit ---
                        val finalStart = draftStart
                        val finalEnd = draftEnd
                        draftStart = null
                        draftEnd = null
                        dragHandle = null
                        // Runs in finally, so the draft, handle and guides are cleared even when
                        // the gesture coroutine is cancelled, not only on release.
                        activeGuides = ActiveGuides()

                        // A new region is created only after a real drag, using the same edge
                        // choice as the preview so the committed rectangle matches the guides that
                        // were shown.
                        if (isCreate && dragging && finalStart != null && finalEnd != null) {
                            val raw = AnnotationCoords.viewBoxToNormalized(
                                finalStart.x, finalStart.y, finalEnd.x, finalEnd.y, fittedRef.value,
                            )
                            if (raw != null) {
                                val goingRight = finalEnd.x >= finalStart.x
                                val goingDown = finalEnd.y >= finalStart.y
                                val snapped = Snap.snapRect(
                                    raw.x, raw.y, raw.x + raw.w, raw.y + raw.h, snapRef.value,
                                    snapLeft = !goingRight, snapTop = !goingDown,
                                    snapRight = goingRight, snapBottom = goingDown,
                                )
                                onCreateRef.value(snapped.first)
                            }
                        } else if (!dragging && !isCreate) {
                            // simple tap — select the target region
                            onSelectRef.value(targetIdx)
                        } else if (!dragging && isCreate) {
                            // tap on empty canvas — clear selection
                            onSelectRef.value(null)
                        }
                    }
                }
            }
        } else Modifier

        // The Canvas reads the draft, guides and selection state, so it redraws whenever the
        // gesture updates them.
        Canvas(modifier = Modifier.fillMaxSize().then(geometryGestureModifier)) {
            val handleRadiusPx = handleRadius.toPx()

            // 1) deselected annotation rectangles + numbered chips
            annotations.forEachIndexed { i, a ->
                if (selectedIndex != null && i == selectedIndex) return@forEachIndexed
                val r = AnnotationCoords.normalizedToView(a, fitted)
                // Colours repeat every five indices; index 7 uses the third entry.
                val color = RegionColors[i % RegionColors.size]
                drawRect(
                    color = color.copy(alpha = 0.22f),
                    topLeft = Offset(r.left, r.top),
                    size = androidx.compose.ui.geometry.Size(r.width, r.height),
                )
                // white halo
                drawRect(
                    color = Color.White.copy(alpha = 0.9f),
                    topLeft = Offset(r.left, r.top),
                    size = androidx.compose.ui.geometry.Size(r.width, r.height),
                    style = Stroke(width = 5f),
                )
                // This 3px coloured stroke sits centred on the 5px white one, leaving 1px of white
                // visible on each side as the halo.
                drawRect(
                    color = color,
                    topLeft = Offset(r.left, r.top),
                    size = androidx.compose.ui.geometry.Size(r.width, r.height),
                    style = Stroke(width = 3f),
                )
                // The chip shows index + 1, so the first region is labelled 1.
                drawChip(measurer, i, color, r.left, r.top)
            }

            // 2) veil + selected/draft cutout
            val selAnn = selectedIndex?.let { annotations.getOrNull(it) }
            val selRect = selAnn?.let { AnnotationCoords.normalizedToView(it, fitted) }
            // The draft points can be in any order. min and abs give a positive-size rect, so
            // dragging up and to the left still produces a valid rectangle.
            val ds = draftStart; val de = draftEnd
            val draftRect = if (ds != null && de != null) {
                val rl = minOf(ds.x, de.x); val rt = minOf(ds.y, de.y)
                Rect(rl, rt, rl + kotlin.math.abs(de.x - ds.x), rt + kotlin.math.abs(de.y - ds.y))
            } else null

            // A selected region takes priority over a draft as the undimmed cutout.
            val hole = selRect?.let { Rect(it.left, it.top, it.right, it.bottom) } ?: draftRect
            // Holes of 2px or less are ignored. If annotations exist and there is no usable hole,
            // no veil is drawn at all.
            if (hole != null && hole.width > 2f && hole.height > 2f) {
                val veilPath = Path().apply {
                    // With even-odd filling, the area covered by both rectangles counts as
                    // outside, so only the hole stays undimmed.
                    fillType = PathFillType.EvenOdd
                    addRect(Rect(0f, 0f, size.width, size.height))
                    addRect(hole)
                }
                drawPath(veilPath, VeilColor)
            } else if (annotations.isEmpty() && draftRect == null) {
                // A lighter veil is drawn only on an empty canvas with nothing being drawn.
                drawRect(VeilColor.copy(alpha = 0.35f))
            }

            // 3) snap guides
            for (b in activeGuides.boxes) {
                // Snap boxes are stored on the 0–1000 scale and mapped into the fitted rect.
                val r = b.toView(fitted)
                drawRect(GuideColor.copy(alpha = 0.18f), Offset(r.left, r.top), androidx.compose.ui.geometry.Size(r.width, r.height))
                drawRect(GuideColor, Offset(r.left, r.top), androidx.compose.ui.geometry.Size(r.width, r.height), style = Stroke(2f))
            }
            for (x in activeGuides.verticals) {
                // A guide at x = 500 with fitted.left = 40 and fitted.width = 1000 is drawn at 40
                // + 500 = 540px, across the full canvas height.
                val vx = fitted.left + (x / 1000.0 * fitted.width).toFloat()
                drawLine(GuideColor, Offset(vx, 0f), Offset(vx, size.height), strokeWidth = 2.5f)
            }
            for (y in activeGuides.horizontals) {
                val hy = fitted.top + (y / 1000.0 * fitted.height).toFloat()
                drawLine(GuideColor, Offset(0f, hy), Offset(size.width, hy), strokeWidth = 2.5f)
            }

            // 4) selected chip + handles on top
            if (selRect != null) {
                // The selected region keeps the colour of its index, so its chip and border match
                // how it looks when deselected.
                val color = RegionColors[(selectedIndex ?: 0) % RegionColors.size]
                drawSelection(
                    handleRadiusPx, measurer,
                    Rect(selRect.left, selRect.top, selRect.right, selRect.bottom),
                    color, selectedIndex, withHandles = true,
                )
            }
            // draft rect border while drawing
            if (draftRect != null && draftRect.width > 4f && draftRect.height > 4f) {
                // The draft border has no number chip and no handles, and appears only once it
                // exceeds 4px in both directions.
                drawSelection(handleRadiusPx, measurer, draftRect, HandleStroke, null, withHandles = false)
            }
        }
    }
}

/**
 * Draws the thicker, emphasised border for a selected or draft rectangle, with an optional number
 * chip and, on request, resize handles. The rect is wrapped as a FittedImageRect so the
 * AnnotationCoords helpers can size and place handles in view pixels. When the handle radius works
 * out to zero, the border is drawn thinner and no handles are drawn.
 */
private fun DrawScope.drawSelection(
    handleRadiusPx: Float,
    measurer: TextMeasurer,
    rect: Rect,
    color: Color,
    chipIndex: Int?,
    withHandles: Boolean,
) {
    val fittedForHandles = FittedImageRect(rect.left, rect.top, rect.width, rect.height)
    val logicalHandle = AnnotationCoords.handleRadius(fittedForHandles, handleRadiusPx)

    // white halo under border
    drawRect(Color.White, Offset(rect.left, rect.top), androidx.compose.ui.geometry.Size(rect.width, rect.height), style = Stroke(if (logicalHandle == 0f) 6f else 8f))
    drawRect(color, Offset(rect.left, rect.top), androidx.compose.ui.geometry.Size(rect.width, rect.height), style = Stroke(if (logicalHandle == 0f) 3f else 4f))

    if (chipIndex != null) drawChip(measurer, chipIndex, color, rect.left, rect.top)

    if (withHandles && logicalHandle > 0f) {
        // Only the handles that visibleHandles returns are drawn. A handle with no centre in the
        // map is skipped.
        val visible = AnnotationCoords.visibleHandles(fittedForHandles, logicalHandle)
        val centers = AnnotationCoords.handleCenters(fittedForHandles)
        for (handle in visible) {
            val pos = centers[handle] ?: continue
            val cx = pos.first; val cy = pos.second
            // shadow, fill, then outline
            drawCircle(Color.Black.copy(alpha = 0.35f), radius = logicalHandle + 2f, center = Offset(cx, cy))
            drawCircle(HandleFill, radius = logicalHandle, center = Offset(cx, cy))
            drawCircle(HandleStroke, radius = logicalHandle, center = Offset(cx, cy), style = Stroke(2.5f))
        }
    }
}

/**
 * Draws a white rounded label with a coloured outline containing index + 1, placed so its bottom
 * edge sits 4px above the given top-left point. For text 10px wide, the label is 10 + 2×9 = 28px
 * wide and the text height plus 10px tall.
 */
private fun DrawScope.drawChip(measurer: TextMeasurer, index: Int, color: Color, left: Float, top: Float) {
    val text = (index + 1).toString()
    val layout = measurer.measure(text, TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color.Black))
    val pad = 9f; val w = layout.size.width + pad * 2; val h = layout.size.height + 10f
    val cx = left; val cy = top - h - 4f
    drawRoundRect(Color.White, Offset(cx, cy), androidx.compose.ui.geometry.Size(w, h), cornerRadius = CornerRadius(8f, 8f))
    drawRoundRect(color, Offset(cx, cy), androidx.compose.ui.geometry.Size(w, h), cornerRadius = CornerRadius(8f, 8f), style = Stroke(2.5f))
    drawText(layout, topLeft = Offset(cx + pad, cy + 5f))
}

/**
 * Maps a box from the 0–1000 scale into view pixels. With fitted at left 40 and width 800, a box
 * with left 250 and width 100 starts at 40 + 200 = 240px and is 80px wide.
 */
private fun UiSnapBox.toView(fitted: FittedImageRect): FittedImageRect = FittedImageRect(
    left = fitted.left + (left / 1000.0 * fitted.width).toFloat(),
    top = fitted.top + (top / 1000.0 * fitted.height).toFloat(),
    width = (width / 1000.0 * fitted.width).toFloat(),
    height = (height / 1000.0 * fitted.height).toFloat(),
)

/**
 * Snaps an edited annotation according to the handle that produced it. Move snaps the whole
 * rectangle by translation, while each resize handle snaps only the edges it drags; for example,
 * NE snaps the top and right edges. The input's text is copied onto the result, which is returned
 * together with the guides to draw.
 */
internal fun snapAnnotation(
    rect: RegionAnnotation,
    handle: SnipHandle,
    boxes: List<UiSnapBox>,
): Pair<RegionAnnotation, ActiveGuides> {
    // Converts x, y, w and h into left, top, right and bottom edges, which snapRect works with.
    val l = rect.x; val t = rect.y; val r = rect.x + rect.w; val b = rect.y + rect.h
    return when (handle) {
        SnipHandle.Move -> {
            val p = Snap.snapTranslate(rect, boxes)
            p.first.copy(text = rect.text) to p.second
        }
        SnipHandle.N -> {
            val p = Snap.snapRect(l, t, r, b, boxes, snapTop = true)
            p.first.copy(text = rect.text) to p.second
        }
        SnipHandle.S -> {
            val p = Snap.snapRect(l, t, r, b, boxes, snapBottom = true)
            p.first.copy(text = rect.text) to p.second
        }
        SnipHandle.E -> {
            val p = Snap.snapRect(l, t, r, b, boxes, snapRight = true)
            p.first.copy(text = rect.text) to p.second
        }
        SnipHandle.W -> {
            val p = Snap.snapRect(l, t, r, b, boxes, snapLeft = true)
            p.first.copy(text = rect.text) to p.second
        }
        SnipHandle.NE -> {
            val p = Snap.snapRect(l, t, r, b, boxes, snapTop = true, snapRight = true)
            p.first.copy(text = rect.text) to p.second
        }
        SnipHandle.NW -> {
            val p = Snap.snapRect(l, t, r, b, boxes, snapTop = true, snapLeft = true)
            p.first.copy(text = rect.text) to p.second
        }
        SnipHandle.SE -> {
            val p = Snap.snapRect(l, t, r, b, boxes, snapBottom = true, snapRight = true)
            p.first.copy(text = rect.text) to p.second
        }
        SnipHandle.SW -> {
            val p = Snap.snapRect(l, t, r, b, boxes, snapBottom = true, snapLeft = true)
            p.first.copy(text = rect.text) to p.second
        }
    }
}
