package com.norsarix.app.ai

/**
 * Nullable id and kind. An empty path displays as the inventory root.
 */
data class AddCorrectionDestination(
    val id: String?,
    val path: List<String>,
    val kind: String?
) {
    /** Path segments joined with " / ", or "Inventory root" when the path is empty. */
    val displayPath: String
        get() = path.joinToString(" / ").ifEmpty { "Inventory root" }
}
