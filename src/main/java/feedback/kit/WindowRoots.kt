package feedback.kit

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Все root-вью окон Activity: основное окно через активность, окно фокуса,
 * зарегистрированные вью и окна процесса из WindowManagerGlobal.
 */
object WindowRoots {
  /**
   * A copy-on-write set lets forActivity iterate while register or unregister run concurrently.
   */
  private val attached = CopyOnWriteArraySet<View>()

  fun register(view: View) {
    attached.add(view.rootView)
  }

  fun unregister(view: View) {
    attached.remove(view.rootView)
    // The view itself is removed too, since its rootView may differ from the one stored at
    // registration.
    attached.remove(view)
  }

  fun forActivity(activity: Activity): List<View> {
    HiddenApis.unseal()
    // Insertion order puts the decor view first, and collect uses the first root as its frame.
    val out = LinkedHashSet<View>()
    activity.window?.decorView?.rootView?.let(out::add)
    activity.currentFocus?.rootView?.let(out::add)
    for (root in attached) {
      if (root.isAttachedToWindow && belongsToActivity(root, activity)) out.add(root.rootView)
    }
    // Ищем среди всех рутов процесса (WindowManagerGlobal) те, что принадлежат этой Activity.
    for (root in hiddenWindowViews()) {
      if (belongsToActivity(root, activity)) out.add(root.rootView)
    }
    return out.filter { it.isAttachedToWindow && it.width > 0 && it.height > 0 }
  }

  fun belongsToActivity(view: View, activity: Activity): Boolean {
    val ctx = view.context
    val act = unwrapActivity(ctx) ?: unwrapActivity(view.rootView.context)
    // Only this exact activity instance matches, not another instance of the same class.
    return act === activity
  }

  fun unwrapActivity(context: Context?): Activity? {
    var ctx: Context? = context
    var hops = 0
    // The 12-hop cap stops very long wrapper chains.
    while (ctx is ContextWrapper && hops < 12) {
      if (ctx is Activity) return ctx
      ctx = ctx.baseContext
      hops++
    }
    return ctx as? Activity
  }

  // Все root-view процесса из WindowManagerGlobal.
  // Через getWindowViews() с фолбэком на рефлексию mViews.
  private fun hiddenWindowViews(): List<View> {
    val out = ArrayList<View>()
    val wmgCls =
      try {
        Class.forName("android.view.WindowManagerGlobal")
      } catch (_: Exception) {
        return out
      }
    val instance =
      try {
        wmgCls.getMethod("getInstance").invoke(null)
      } catch (_: Exception) {
        return out
      }
    // 1) getWindowViews()
    try {
      (wmgCls.getMethod("getWindowViews").invoke(instance) as? List<*>)?.filterIsInstance<View>()
        ?.let { out.addAll(it) }
    } catch (_: Exception) {}
    // 2) рефлексия mViews (List или массив)
    try {
      val f = wmgCls.getDeclaredField("mViews").apply { isAccessible = true }
      when (val v = f.get(instance)) {
        is List<*> -> out.addAll(v.filterIsInstance<View>())
        is Array<*> -> out.addAll(v.filterIsInstance<View>())
      }
    } catch (_: Exception) {}
    // The two sources may both add a view. The LinkedHashSet in forActivity removes the
    // duplicates. Any reflection failure yields fewer views, not an exception.
    return out
  }

  fun walkVisible(view: View, visit: (View) -> Unit) {
    // Unlike walkView, views of zero size are still visited and descended into.
    if (view.visibility != View.VISIBLE) return
    visit(view)
    if (view is ViewGroup) {
      for (i in 0 until view.childCount) {
        walkVisible(view.getChildAt(i), visit)
      }
    }
  }
}
