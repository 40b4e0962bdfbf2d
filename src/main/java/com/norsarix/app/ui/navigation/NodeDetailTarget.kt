package com.norsarix.app.ui.navigation

/** Parent-supplied opaque Item identity that opens the Node detail route. */
data class NodeDetailTarget(val itemId: String) {
  init {
    // Runs on every construction, including decoding from route or saved state.
    requireItemId(itemId, "Node-detail")
  }
}
