/*
 * Holds a detail-management item id, checked as 32 lowercase hex characters.
 */
package com.norsarix.app.ui.navigation

data class DetailManagementTarget(val itemId: String) {
    init {
        require(itemId.matches(Regex("[0-9a-f]{32}"))) { "Invalid Detail-management Item identity" }
    }
}
