/*
 * Bundles the edited name, description, owner and retained details, and rejects bad input when
 * constructed.
 */
package com.norsarix.app.ui.editor

import com.norsarix.app.ai.RetainedItemDetail

data class ItemEditorChanges(
    val name: String,
    val description: String,
    val ownerId: String,
    val details: List<RetainedItemDetail>,
) {
    init {
        require(ownerId.isEntityId()) { "Invalid editor Owner identity" }
        // Duplicate ids shrink the set: ids a, b, a give 2 versus 3, so require throws.
        require(details.map(RetainedItemDetail::id).toSet().size == details.size) {
            "Editor Detail identities must be unique"
        }
    }
}
