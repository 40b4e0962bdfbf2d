/*
 * Gathers rectangles for the visible UI elements of an activity, scaled to 0..1000 of the first
 * window root's size. For each root that WindowRoots returns, it walks the view tree and then the
 * accessibility node tree. Both walks add to one shared list until MAX_BOXES is reached. toBox
 * scales and size-checks each box, and collect then filters the combined list.
 */
package feedback.kit

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView

/** Поэлементные box’ы UI в нормализованных 0..1000 координатах окна фидбэка. */
object UiBoundsCollector {
  /**
   * Each walk stops adding once the list holds this many boxes, and take in collect keeps the
   * final result within it.
   */
  private const val MAX_BOXES = 250

  fun collect(activity: Activity): List<UiSnapBox> {
    val roots = WindowRoots.forActivity(activity)
    // The first root sets the scale for every root, so a smaller dialog root is measured against
    // the main window; with no roots the result is empty.
    val origin = roots.firstOrNull() ?: return emptyList()
    val windowW = origin.width
    val windowH = origin.height
    if (windowW <= 0 || windowH <= 0) return emptyList()
    val out = ArrayList<UiSnapBox>(64)
    for (rootView in roots) {
      walkView(rootView, windowW, windowH, out)
      // This root's screen position lets walkA11y turn screen bounds into root-relative ones.
      val screenLoc = IntArray(2)
      try {
        rootView.getLocationOnScreen(screenLoc)
        val info = rootView.createAccessibilityNodeInfo() ?: continue
        // A node made here has no accessibility connection, so its children can be looked up only
        // once it is joined to its view root (API 34 on).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) info.setQueryFromAppProcessEnabled(rootView, true)
        try {
          // An exception here skips only this root's accessibility walk. Its view boxes are
          // already in the list.
          walkA11y(info, screenLoc[0], screenLoc[1], windowW, windowH, out, 0)
        } finally {
          runCatching { info.recycle() }
        }
      } catch (_: Exception) {}
    }
    // The view walk and the accessibility walk often report the same element, so edges truncated
    // to whole units form the dedup key. For example, 100.4 and 100.9 match, and the first box,
    // the view one, is kept.
    return out
      .filter { it.width >= 8 && it.height >= 8 }
      // Огромный фон/overlay почти всегда перекрывает всё — не помогает выделять конкретный UI.
      // Игнорируем блоки, которые занимают почти целиком окно (≈98%+).
      .filter { !(it.width >= 980 && it.height >= 980) }
      .distinctBy { "${it.left.toInt()}:${it.top.toInt()}:${it.right.toInt()}:${it.bottom.toInt()}" }
      .take(MAX_BOXES)
  }

  private fun walkView(
    view: View,
    windowW: Int,
    windowH: Int,
    out: MutableList<UiSnapBox>,
  ) {
    // A non-visible view is skipped with its whole subtree; a zero-size view adds nothing and its
    // children are not visited.
    if (out.size >= MAX_BOXES || view.visibility != View.VISIBLE) return
    if (view.width > 0 && view.height > 0) {
      toBox(
        left = view.leftInWindow(),
        top = view.topInWindow(),
        width = view.width,
        height = view.height,
        windowW = windowW,
        windowH = windowH,
        label = labelOf(view),
      )?.let { out.add(it) }
      if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
          walkView(view.getChildAt(i), windowW, windowH, out)
        }
      }
    }
  }

  private fun walkA11y(
    node: AccessibilityNodeInfo,
    windowScreenX: Int,
    windowScreenY: Int,
    windowW: Int,
    windowH: Int,
    out: MutableList<UiSnapBox>,
    depth: Int,
  ) {
    // The depth cap bounds recursion on deep or cyclic node trees.
    if (out.size >= MAX_BOXES || depth > 24) return
    val rect = Rect()
    // From API 34 the bounds come straight in window coordinates where the node has them (Compose
    // nodes give only screen bounds). Otherwise screen bounds less this root's screen position.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      node.getBoundsInWindow(rect)
    }
    // Empty before API 34, since the rect is never filled, or when the node has no window bounds.
    if (rect.isEmpty) {
      node.getBoundsInScreen(rect)
      // For example, a node at screen (100, 300) in a root at screen (0, 200) lands at (100, 100).
      rect.offset(-windowScreenX, -windowScreenY)
    }
    // Nodes not visible to the user add no box, but their children are still walked.
    if (node.isVisibleToUser) {
      val label =
        node.text?.toString()?.take(40)
          ?: node.contentDescription?.toString()?.take(40)
          ?: node.className?.toString()?.substringAfterLast('.')
      toBox(
        left = rect.left,
        top = rect.top,
        width = rect.width(),
        height = rect.height(),
        windowW = windowW,
        windowH = windowH,
        label = label,
      )?.let { out.add(it) }
    }
    for (i in 0 until node.childCount) {
      // Children whose lookup throws are skipped; each child is recycled after its subtree is
      // done.
      val child =
        try {
          node.getChild(i)
        } catch (_: Exception) {
          null
        } ?: continue
      try {
        walkA11y(child, windowScreenX, windowScreenY, windowW, windowH, out, depth + 1)
      } finally {
        child.recycle()
      }
    }
  }

  private fun toBox(
    left: Int,
    top: Int,
    width: Int,
    height: Int,
    windowW: Int,
    windowH: Int,
    label: String?,
  ): UiSnapBox? {
    // Raw pixels must be at least 4; after scaling, both sides must be at least 8 units. On a
    // window 1080 px wide, a 40 px element gives about 37 units and is kept, while 8 px gives
    // about 7.4 and is rejected.
    if (width < 4 || height < 4) return null
    val l = left.toDouble() / windowW * 1000.0
    val t = top.toDouble() / windowH * 1000.0
    val r = (left + width).toDouble() / windowW * 1000.0
    val b = (top + height).toDouble() / windowH * 1000.0
    // min/max order the edges, and coerceIn clips overhang. On a 1000 px window, a box at -50 with
    // width 100 becomes 0..50.
    val box =
      UiSnapBox(
        left = kotlin.math.min(l, r).coerceIn(0.0, 1000.0),
        top = kotlin.math.min(t, b).coerceIn(0.0, 1000.0),
        right = kotlin.math.max(l, r).coerceIn(0.0, 1000.0),
        bottom = kotlin.math.max(t, b).coerceIn(0.0, 1000.0),
        label = label?.trim()?.takeIf { it.isNotEmpty() },
      )
    return if (box.width >= 8 && box.height >= 8) box else null
  }

  private fun View.leftInWindow(): Int {
    val loc = IntArray(2)
    getLocationInWindow(loc)
    return loc[0]
  }

  private fun View.topInWindow(): Int {
    val loc = IntArray(2)
    getLocationInWindow(loc)
    return loc[1]
  }

  /**
   * Content description wins over TextView text, each trimmed and cut to 40 characters; otherwise
   * the class's simple name is used.
   */
  private fun labelOf(view: View): String {
    view.contentDescription?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { return it.take(40) }
    if (view is TextView) {
      view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { return it.take(40) }
    }
    return view.javaClass.simpleName
  }
}
