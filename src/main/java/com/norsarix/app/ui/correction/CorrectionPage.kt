package com.norsarix.app.ui.correction

/** A workspace page whose meaning is durable across process death. */
enum class CorrectionPage(val wireName: String) {
    /**
     * Saved state stores wireName, so renaming one makes restores fall back to Item.
     */
    Item("item"),
    Items("items"),
    Kinds("kinds"),
    Mapping("mapping"),
    Location("location"),
    Review("review"),
}
