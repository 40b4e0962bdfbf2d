/*
 * Converts a MoveDraft to and from a JSON string with three fields: the selected item ids, an
 * optional review and an attempted flag. Decoding rejects a selection that is empty or repeats an
 * id, a review that covers other items, and an attempted draft that has no review.
 */
package com.norsarix.app.ui.browse

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import com.norsarix.app.data.model.IntegerRecordJson
import com.norsarix.app.data.model.ItemActionReviewCodec
import com.norsarix.app.data.model.actionArray
import com.norsarix.app.data.model.actionField
import com.norsarix.app.data.model.actionObject
import com.norsarix.app.data.model.actionRecord
import com.norsarix.app.data.model.actionStrings
import com.norsarix.reconciliation.MoveReview

internal object MoveDraftCodec {
    private const val ITEM_IDS = "item_ids"
    private const val REVIEW = "review"
    private const val ATTEMPTED = "attempted"
    /** The exact set of keys a saved draft may carry. */
    private val FIELDS = setOf(ITEM_IDS, REVIEW, ATTEMPTED)

    fun decode(source: String): MoveDraft {
        val record = actionRecord(IntegerRecordJson.decode(source), FIELDS)
        val attempted = actionField(record, ATTEMPTED)
        // The flag must be a real JSON boolean, so a string "true" or the number 1 is rejected.
        require(attempted.isJsonPrimitive && attempted.asJsonPrimitive.isBoolean) { "Invalid Move attempt flag" }
        val selection = actionStrings(actionField(record, ITEM_IDS)).also {
            // For example, ids [a, b, a] fail because the set has 2 entries and the list has 3.
            require(it.isNotEmpty() && it.size == it.toSet().size) { "Invalid saved Move selection" }
        }
        val reviewElement = actionField(record, REVIEW)
        val review = if (reviewElement.isJsonNull) null
            else ItemActionReviewCodec.moveReview(reviewElement)
        // Sizes and sets are both compared, so order may differ: [a, b] matches a review of [b,
        // a].
        require(review == null || (
            review.request.itemIds.size == selection.size &&
                review.request.itemIds.toSet() == selection.toSet()
        )) { "Saved Move review changed the selection" }
        require(!attempted.asBoolean || review != null) { "Attempted Move is missing its review" }
        // Options stay null because encode never writes them.
        return MoveDraft(selection, attempted = attempted.asBoolean, review = review)
    }

    /** Options are not saved; a decoded draft starts without them. */
    fun encode(draft: MoveDraft): String = actionObject(
        ITEM_IDS to actionArray(draft.itemIds) { JsonPrimitive(it) },
        REVIEW to (draft.review?.let(ItemActionReviewCodec::encode) ?: JsonNull.INSTANCE),
        ATTEMPTED to JsonPrimitive(draft.attempted),
    ).toString()
}
