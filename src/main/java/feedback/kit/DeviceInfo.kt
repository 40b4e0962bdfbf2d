/*
 * Immutable record of device make, model, SDK level, commit and screen size.
 */
package feedback.kit

data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val sdk: Int,
    val gitCommit: String,
    val screenPx: String,
)
