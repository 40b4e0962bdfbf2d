package com.norsarix.app.ui.correction

/** User-facing Storage destination plus the Kind context it implies. */
data class CorrectionDestination(
    val itemId: String?,
    val path: List<String>,
    val kindLabel: String?,
) {
    /**
     * An empty path reads "Inventory root"; ["Garage", "Shelf"] reads "Garage / Shelf".
     */
    val displayPath: String
        get() = path.joinToString(" / ").ifEmpty { "Inventory root" }
}
