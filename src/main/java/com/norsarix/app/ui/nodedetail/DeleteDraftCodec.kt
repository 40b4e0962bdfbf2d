/*
 * Turns a DeleteDraft into a JSON string and back, using three keys: item id, review and attempt
 * flag. decode parses the text with IntegerRecordJson, passes FIELDS to actionRecord, and then
 * checks the fields against each other before it builds the draft. encode writes the same three
 * keys. acknowledgeDeletion is never written, so every decoded draft has the default false.
 */
package com.norsarix.app.ui.nodedetail

import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import com.norsarix.app.data.model.IntegerRecordJson
import com.norsarix.app.data.model.ItemActionReviewCodec
import com.norsarix.app.data.model.actionField
import com.norsarix.app.data.model.actionObject
import com.norsarix.app.data.model.actionRecord
import com.norsarix.app.data.model.actionText

object DeleteDraftCodec {
    private const val ITEM_ID = "item_id"
    private const val REVIEW = "review"
    private const val ATTEMPTED = "attempted"
    private val FIELDS = setOf(ITEM_ID, REVIEW, ATTEMPTED)

    fun decode(source: String): DeleteDraft {
        val record = actionRecord(IntegerRecordJson.decode(source), FIELDS)
        val attempted = actionField(record, ATTEMPTED)
        // This check comes before asBoolean is read below, so a non-boolean flag fails with this
        // message.
        require(attempted.isJsonPrimitive && attempted.asJsonPrimitive.isBoolean) {
            "Invalid Delete attempt flag"
        }
        val itemId = actionText(actionField(record, ITEM_ID))
        val reviewValue = actionField(record, REVIEW)
        val review = if (reviewValue.isJsonNull) {
            null
        } else {
            ItemActionReviewCodec.deleteReview(reviewValue)
        }
        // A saved review whose request names another item is rejected instead of being attached to
        // this id.
        require(review == null || review.request.itemId == itemId) {
            "Saved Delete review changed the Item"
        }
        // Attempted true with a null review fails, while attempted false is accepted with or
        // without a review.
        require(!attempted.asBoolean || review != null) {
            "Attempted Delete is missing its review"
        }
        return DeleteDraft(itemId, review, attempted.asBoolean)
    }

    fun encode(draft: DeleteDraft): String =
        actionObject(
            ITEM_ID to JsonPrimitive(draft.itemId),
            REVIEW to (draft.review?.let(ItemActionReviewCodec::encode) ?: JsonNull.INSTANCE),
            ATTEMPTED to JsonPrimitive(draft.attempted),
        ).toString()
}
