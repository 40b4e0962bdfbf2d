/*
 * Wraps an item id and rejects any value that requireItemId refuses.
 */
package com.norsarix.app.ui.navigation

data class AddStartingPlaceTarget(val itemId: String) {
    init {
        requireItemId(itemId, "Add starting-place")
    }
}
