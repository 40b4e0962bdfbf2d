/*
 * Holds an x, y, w, h rectangle in doubles with a text note.
 */
package feedback.kit

data class RegionAnnotation(
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
    val text: String,
)
