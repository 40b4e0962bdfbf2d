package feedback.kit

/**
 * Immutable facts about how the screenshot was captured.
 */
public data class CaptureConditions(
    val orientation: String,
    val widthPx: Int,
    val heightPx: Int,
    val densityDpi: Int,
    val sdk: Int,
    val locale: String,
) {
    /** Human-readable key combining all capture fields. */
    public fun key(): String =
        "orientation=$orientation;w=$widthPx;h=$heightPx;dpi=$densityDpi;sdk=$sdk;locale=$locale"
}
