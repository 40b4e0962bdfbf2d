/*
 * Holds one element's rectangle in 0..1000 units with an optional label; width, height and center
 * are recomputed from the edges on each read.
 */
package feedback.kit

/** Прямоугольник элемента UI в нормализованных координатах 0..1000 (LEFT-TOP-RIGHT-BOTTOM). */
data class UiSnapBox(
  val left: Double,
  val top: Double,
  val right: Double,
  val bottom: Double,
  val label: String? = null,
) {
  val width: Double get() = right - left
  val height: Double get() = bottom - top
  val centerX: Double get() = (left + right) / 2.0
  val centerY: Double get() = (top + bottom) / 2.0
}
