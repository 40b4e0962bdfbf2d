/*
 * Saves and restores one relationship draft in a SavedStateHandle as an encoded string, under a
 * key built from source, inventory and item.
 */
package com.norsarix.app.ui.relationships

import androidx.lifecycle.SavedStateHandle

class RelationshipRecovery(
    private val saved: SavedStateHandle,
    source: String,
    inventoryId: String,
    itemId: String,
) {
    private val key = "$NAMESPACE:$source:$inventoryId:$itemId"

    fun read(): RelationshipDraft? =
        saved.get<String>(key)?.let(RelationshipCodec::decodeDraft)

    fun write(draft: RelationshipDraft?) {
        // Passing null removes the entry, so a later read returns null.
        if (draft == null) saved.remove<String>(key)
        else saved[key] = RelationshipCodec.encodeDraft(draft)
    }

    private companion object {
        const val NAMESPACE = "relationships"
    }
}
