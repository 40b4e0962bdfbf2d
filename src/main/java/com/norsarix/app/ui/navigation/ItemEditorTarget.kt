package com.norsarix.app.ui.navigation

/** Parent-supplied Item identity that opens the Item editor. */
data class ItemEditorTarget(val itemId: String) {
  init {
    // Matches the whole string: exactly 32 lowercase hex digits, so empty or uppercase ids fail.
    require(Regex("[0-9a-f]{32}").matches(itemId)) { "Invalid Item-editor Item identity" }
  }
}
