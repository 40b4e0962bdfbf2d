/*
 * Converts Item move and delete review records between Gson JSON trees and typed reconciliation
 * objects, checking their shape and consistency along the way. Each decoder first requires an
 * object with exactly its listed keys through actionRecord. It then reads fields with the
 * top-level helpers and throws IllegalArgumentException on a mismatch. Encoders build JSON with
 * actionObject. For full Move and Delete reviews, the encoder decodes its own output and compares
 * it with the input, so a typed review that the decoder would reject cannot be encoded. Both
 * directions share the field-name constants and key sets at the end.
 */
package com.norsarix.app.data.model

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.norsarix.reconciliation.DeleteImpact
import com.norsarix.reconciliation.DeleteRequest
import com.norsarix.reconciliation.DeleteReview
import com.norsarix.reconciliation.ItemReviewSummary
import com.norsarix.reconciliation.LocationReviewSummary
import com.norsarix.reconciliation.MoveOptions
import com.norsarix.reconciliation.MoveRequest
import com.norsarix.reconciliation.MoveReview
import com.norsarix.reconciliation.ReviewedSourceLocation

/**
 * Keeps no mutable state; the key sets and constants are fixed at initialization, so the functions
 * can be called in any order.
 */
object ItemActionReviewCodec {
    /**
     * The selection must be non-empty with no repeated id, and the item summaries must list the
     * same ids in the same order. For example, item_ids ["a","b"] with summary ids ["b","a"]
     * fails, because List equality is order-sensitive. Each destination is parsed as a location
     * summary.
     */
    fun moveOptions(value: JsonElement): MoveOptions {
        val row = actionRecord(value, MOVE_OPTIONS_FIELDS)
        val ids = actionStrings(actionField(row, ITEM_IDS))
        val items = itemSummaries(actionField(row, ITEMS))
        require(ids.isNotEmpty() && ids.size == ids.toSet().size) { "Invalid Move selection" }
        require(ids == items.map(ItemReviewSummary::id)) { "Move options describe different Items" }
        return MoveOptions(
            ids,
            source(actionField(row, SOURCE)),
            items,
            actionCount(actionField(row, DESCENDANT_COUNT)),
            actionArray(actionField(row, DESTINATIONS)).map(::location)
        )
    }

    fun moveReview(value: JsonElement): MoveReview {
        val row = actionRecord(value, MOVE_REVIEW_FIELDS)
        // The kind must be exactly MOVE_KIND. A Delete review passed here fails earlier on its key
        // set, because the two records require different keys.
        require(actionText(actionField(row, KIND)) == MOVE_KIND) { "Unexpected Move review kind" }
        val body = actionRecord(actionField(row, BODY), MOVE_REQUEST_FIELDS)
        val request = MoveRequest(
            actionStrings(actionField(body, ITEM_IDS)),
            actionNullableText(actionField(body, DESTINATION))
        )
        val items = itemSummaries(actionField(row, ITEMS))
        // Applies the same selection rules as moveOptions, but to the reviewed request rather than
        // to a separate id list.
        require(
            request.itemIds.isNotEmpty() &&
                request.itemIds.size == request.itemIds.toSet().size
        ) { "Invalid reviewed Move selection" }
        require(request.itemIds == items.map(ItemReviewSummary::id)) {
            "Move review describes different Items"
        }
        val destination = location(actionField(row, DESTINATION))
        // Both ids may be null and null equals null, so a request with no destination passes only
        // when the summary id is also null.
        require(request.destinationId == destination.id) {
            "Move review describes different destinations"
        }
        return MoveReview(
            actionId(actionField(row, ACTION_ID)),
            request,
            actionToken(actionField(row, CHECKPOINT_TOKEN)),
            items,
            source(actionField(row, SOURCE)),
            actionCount(actionField(row, DESCENDANT_COUNT)),
            destination
        )
    }

    /**
     * Writes each field under the name moveReview reads. Destination appears twice: as the body's
     * nullable id and as the top-level location summary.
     */
    fun encode(review: MoveReview): JsonObject = actionObject(
            ACTION_ID to JsonPrimitive(review.actionId),
            KIND to JsonPrimitive(MOVE_KIND),
            BODY to actionObject(
                ITEM_IDS to actionStrings(review.request.itemIds),
                DESTINATION to actionNullableJson(review.request.destinationId)
            ),
            CHECKPOINT_TOKEN to JsonPrimitive(review.checkpointToken),
            ITEMS to actionArray(review.items, ::itemSummary),
            SOURCE to source(review.source),
            DESCENDANT_COUNT to JsonPrimitive(review.descendantCount),
            DESTINATION to location(review.destination)
        ).also {
            // Round-trip check: decoding the built object must give a review equal to the input by
            // ==. For example, an actionId with uppercase letters or an empty item list throws
            // here instead of producing JSON the decoder would reject.
            require(moveReview(it) == review) { "Invalid typed Move review" }
        }

    fun deleteReview(value: JsonElement): DeleteReview {
        val row = actionRecord(value, DELETE_REVIEW_FIELDS)
        // Only DELETE_KIND is accepted. inventory_id below is read as plain text with no format
        // check, unlike action_id.
        require(actionText(actionField(row, KIND)) == DELETE_KIND) { "Unexpected Delete review kind" }
        val body = actionRecord(actionField(row, BODY), DELETE_REQUEST_FIELDS)
        val request = DeleteRequest(
            actionText(actionField(body, ITEM_ID)),
            actionStrings(actionField(body, TARGET_IDS))
        )
        val impact = deleteImpact(actionField(row, IMPACT))
        // The request and the impact must agree on the requested item and on the target list,
        // element by element and in order.
        require(request.itemId == impact.itemId && request.targetIds == impact.targetIds) {
            "Delete review describes different targets"
        }
        return DeleteReview(
            actionText(actionField(row, INVENTORY_ID)),
            actionId(actionField(row, ACTION_ID)),
            request,
            impact
        )
    }

    fun encode(review: DeleteReview): JsonObject = actionObject(
            INVENTORY_ID to JsonPrimitive(review.inventoryId),
            ACTION_ID to JsonPrimitive(review.actionId),
            KIND to JsonPrimitive(DELETE_KIND),
            BODY to actionObject(
                ITEM_ID to JsonPrimitive(review.request.itemId),
                TARGET_IDS to actionStrings(review.request.targetIds)
            ),
            IMPACT to deleteImpact(review.impact)
        ).also {
            // Same round-trip check as the Move encoder; decoding also re-runs every deleteImpact
            // rule on the typed impact.
            require(deleteReview(it) == review) { "Invalid typed Delete review" }
        }

    fun itemSummaries(value: JsonElement): List<ItemReviewSummary> =
        actionArray(value).map(::itemSummary)

    /**
     * Reads only the path list. Unlike the other decoders, it accepts an object with any other
     * keys and fails only if path is missing or is not a list of strings.
     */
    fun path(value: JsonElement): List<String> {
        require(value.isJsonObject) { "Expected Item review record" }
        return actionStrings(actionField(value.asJsonObject, PATH))
    }

    /**
     * Checks run in a fixed order: distinct non-empty targets, matching item summaries, counts,
     * distinct survivors, disjoint survivors, then the requested item.
     */
    private fun deleteImpact(value: JsonElement): DeleteImpact {
        val row = actionRecord(value, DELETE_IMPACT_FIELDS)
        val targetIds = actionStrings(actionField(row, TARGET_IDS))
        val items = itemSummaries(actionField(row, ITEMS))
        val itemCount = actionCount(actionField(row, ITEM_COUNT))
        val descendantCount = actionCount(actionField(row, DESCENDANT_COUNT))
        val survivors = itemSummaries(actionField(row, SURVIVORS))
        require(targetIds.isNotEmpty() && targetIds.size == targetIds.toSet().size) {
            "Invalid Delete targets"
        }
        require(targetIds == items.map(ItemReviewSummary::id)) {
            "Delete impact describes different Items"
        }
        // item_count must equal the number of targets, and descendant_count must be one less. For
        // example, three target ids require item_count 3 and descendant_count 2, and a single
        // target requires descendant_count 0.
        require(itemCount == targetIds.size && descendantCount == itemCount - 1) {
            "Invalid Delete impact counts"
        }
        val survivorIds = survivors.map(ItemReviewSummary::id)
        require(survivorIds.size == survivorIds.toSet().size) {
            "Delete impact repeats a surviving Item"
        }
        // Survivors may not share any id with the targets; for example, targets ["a","b"] with
        // survivors ["b"] fails.
        require(survivorIds.toSet().intersect(targetIds.toSet()).isEmpty()) {
            "Deleted Items cannot also survive"
        }
        // The requested item_id may sit anywhere in the target list, not only first; it is read
        // again below for the result.
        require(actionText(actionField(row, ITEM_ID)) in targetIds) {
            "Delete target set omits the requested Item"
        }

        return DeleteImpact(
            actionText(actionField(row, ITEM_ID)),
            targetIds,
            items,
            itemCount,
            descendantCount,
            actionCount(actionField(row, PHOTO_COUNT)),
            actionCount(actionField(row, PART_LINK_COUNT)),
            actionCount(actionField(row, GOES_WITH_COUNT)),
            survivors
        )
    }

    /**
     * Encodes every impact field without checks; the round trip in encode(DeleteReview) is what
     * applies the rules.
     */
    private fun deleteImpact(impact: DeleteImpact): JsonObject = actionObject(
        ITEM_ID to JsonPrimitive(impact.itemId),
        TARGET_IDS to actionStrings(impact.targetIds),
        ITEMS to actionArray(impact.items, ::itemSummary),
        ITEM_COUNT to JsonPrimitive(impact.itemCount),
        DESCENDANT_COUNT to JsonPrimitive(impact.descendantCount),
        PHOTO_COUNT to JsonPrimitive(impact.photoCount),
        PART_LINK_COUNT to JsonPrimitive(impact.partLinkCount),
        GOES_WITH_COUNT to JsonPrimitive(impact.goesWithCount),
        SURVIVORS to actionArray(impact.survivors, ::itemSummary)
    )

    /**
     * Item summaries need exactly id, name, kind and path. All three text fields must be strings,
     * so a null name or kind fails here, unlike in location.
     */
    fun itemSummary(value: JsonElement): ItemReviewSummary {
        val row = actionRecord(value, ITEM_SUMMARY_FIELDS)
        return ItemReviewSummary(
            actionText(actionField(row, ID)),
            actionText(actionField(row, NAME)),
            actionText(actionField(row, KIND)),
            actionStrings(actionField(row, PATH))
        )
    }

    fun itemSummary(item: ItemReviewSummary): JsonObject = actionObject(
        ID to JsonPrimitive(item.id),
        NAME to JsonPrimitive(item.name),
        KIND to JsonPrimitive(item.kind),
        PATH to actionStrings(item.path)
    )

    /**
     * Location summaries accept null for id and kind, while path must still be a list of strings.
     */
    fun location(value: JsonElement): LocationReviewSummary {
        val row = actionRecord(value, LOCATION_FIELDS)
        return LocationReviewSummary(
            actionNullableText(actionField(row, ID)),
            actionStrings(actionField(row, PATH)),
            actionNullableText(actionField(row, KIND))
        )
    }

    fun location(location: LocationReviewSummary): JsonObject = actionObject(
        ID to actionNullableJson(location.id),
        PATH to actionStrings(location.path),
        KIND to actionNullableJson(location.kind)
    )

    // null is the inventory root, a string is the containing Item's id and an
    // object names a deleted Item whose contents still need a location.
    private fun source(value: JsonElement): ReviewedSourceLocation = when {
        value.isJsonNull -> ReviewedSourceLocation.InventoryRoot
        value.isJsonPrimitive && value.asJsonPrimitive.isString ->
            ReviewedSourceLocation.InItem(value.asString)
        // The object form must hold exactly one key, needs_location, whose value is the deleted
        // Item's id as a string; actionRecord rejects any extra key.
        value.isJsonObject -> ReviewedSourceLocation.NeedsLocation(
            actionText(actionField(actionRecord(value, setOf(NEEDS_LOCATION)), NEEDS_LOCATION))
        )
        else -> throw IllegalArgumentException("Invalid reviewed source location")
    }

    /**
     * Inverse of the decoder above: each variant maps to the JSON form that source(JsonElement)
     * reads back as the same variant.
     */
    private fun source(value: ReviewedSourceLocation): JsonElement = when (value) {
        ReviewedSourceLocation.InventoryRoot -> JsonNull.INSTANCE
        is ReviewedSourceLocation.InItem -> JsonPrimitive(value.itemId)
        is ReviewedSourceLocation.NeedsLocation -> actionObject(
            NEEDS_LOCATION to JsonPrimitive(value.deletedItemId)
        )
    }

    /**
     * Each set is passed as required with no optional keys, so a record must contain exactly these
     * names. Adding a field to the JSON without adding it here makes decoding fail.
     */
    private val ITEM_SUMMARY_FIELDS = setOf(ID, NAME, KIND, PATH)
    private val LOCATION_FIELDS = setOf(ID, PATH, KIND)
    private val MOVE_OPTIONS_FIELDS = setOf(
        ITEM_IDS, SOURCE, ITEMS, DESCENDANT_COUNT, DESTINATIONS
    )
    private val MOVE_REQUEST_FIELDS = setOf(ITEM_IDS, DESTINATION)
    private val MOVE_REVIEW_FIELDS = setOf(
        ACTION_ID, KIND, BODY, CHECKPOINT_TOKEN, ITEMS,
        SOURCE, DESCENDANT_COUNT, DESTINATION
    )
    private val DELETE_REQUEST_FIELDS = setOf(ITEM_ID, TARGET_IDS)
    private val DELETE_IMPACT_FIELDS = setOf(ITEM_ID, TARGET_IDS, ITEMS, ITEM_COUNT,
        DESCENDANT_COUNT, PHOTO_COUNT, PART_LINK_COUNT, GOES_WITH_COUNT, SURVIVORS)
    private val DELETE_REVIEW_FIELDS = setOf(INVENTORY_ID, ACTION_ID, KIND, BODY, IMPACT)

    private const val ACTION_ID = "action_id"
    private const val BODY = "body"
    private const val CHECKPOINT_TOKEN = "checkpoint_token"
    /**
     * Compared against a review's kind field; the same "kind" key holds free text in item and
     * location summaries.
     */
    private const val DELETE_KIND = "item.delete"
    private const val DESCENDANT_COUNT = "descendant_count"
    private const val DESTINATIONS = "destinations"
    private const val DESTINATION = "destination"
    private const val GOES_WITH_COUNT = "goes_with_count"
    private const val ID = "id"
    private const val IMPACT = "impact"
    private const val INVENTORY_ID = "inventory_id"
    private const val ITEMS = "items"
    private const val ITEM_COUNT = "item_count"
    private const val ITEM_ID = "item_id"
    private const val ITEM_IDS = "item_ids"
    private const val KIND = "kind"
    private const val MOVE_KIND = "items.move"
    private const val NAME = "name"
    private const val NEEDS_LOCATION = "needs_location"
    private const val PART_LINK_COUNT = "part_link_count"
    private const val PATH = "path"
    private const val PHOTO_COUNT = "photo_count"
    private const val SOURCE = "source"
    private const val SURVIVORS = "survivors"
    private const val TARGET_IDS = "target_ids"
}

/**
 * Every key in required must be present, and any other key must be in optional. With the default
 * empty optional set, the record's keys must equal required exactly.
 */
internal fun actionRecord(
    value: JsonElement,
    required: Set<String>,
    optional: Set<String> = emptySet(),
): JsonObject {
    require(value.isJsonObject) { "Expected Item action record" }
    val row = value.asJsonObject
    require(row.keySet().containsAll(required) && (row.keySet() - required).all { it in optional }) {
        "Invalid Item action fields"
    }
    return row
}

/**
 * Gson returns Kotlin null only for an absent key. A present JSON null comes back as JsonNull and
 * passes, which leaves null handling to the caller.
 */
internal fun actionField(row: JsonObject, name: String): JsonElement =
    requireNotNull(row.get(name)) { "Missing Item action field" }

internal fun actionArray(value: JsonElement): JsonArray {
    require(value.isJsonArray) { "Expected Item action list" }
    return value.asJsonArray
}

internal fun actionStrings(value: JsonElement): List<String> =
    actionArray(value).map(::actionText)

/**
 * Only JSON strings pass; numbers and booleans are rejected even though Gson could render them as
 * text.
 */
internal fun actionText(value: JsonElement): String {
    require(value.isJsonPrimitive && value.asJsonPrimitive.isString) { "Expected Item action text" }
    return value.asString
}

/**
 * JSON null maps to Kotlin null; any other value must be a string.
 */
internal fun actionNullableText(value: JsonElement): String? =
    if (value.isJsonNull) null else actionText(value)

/**
 * Accepts only JSON numbers written as non-negative integers without leading zeros. 0 and 42 pass,
 * while -1, 07, 1.0 and 1e2 fail the pattern, and a quoted "5" fails as a string.
 */
internal fun actionCount(value: JsonElement): Int {
    require(value.isJsonPrimitive && value.asJsonPrimitive.isNumber && value.asString.matches(Regex("0|[1-9][0-9]*"))) {
        "Expected Item action count"
    }
    // Digits that pass the pattern can still exceed Int.MAX_VALUE, for example 3000000000;
    // toIntOrNull then returns null and this check throws.
    return requireNotNull(value.asString.toIntOrNull()) { "Item action count is too large" }
}

/**
 * Action ids must be exactly 32 lowercase hexadecimal characters; uppercase letters fail.
 */
private fun actionId(value: JsonElement): String =
    actionText(value).also { require(it.matches(Regex("[0-9a-f]{32}"))) { "Invalid Item action ID" } }

/**
 * Checkpoint tokens must be exactly 64 lowercase hexadecimal characters.
 */
private fun actionToken(value: JsonElement): String =
    actionText(value).also { require(it.matches(Regex("[0-9a-f]{64}"))) { "Invalid Item action checkpoint" } }

/**
 * Inverse of actionNullableText: null becomes JSON null, and any other string becomes a JSON
 * string.
 */
internal fun actionNullableJson(value: String?): JsonElement =
    if (value == null) JsonNull.INSTANCE else JsonPrimitive(value)

internal fun actionStrings(values: Iterable<String>): JsonArray =
    actionArray(values, ::JsonPrimitive)

/**
 * Adds values in iteration order, so list order survives the round trip that the decoders compare.
 */
internal fun <T> actionArray(values: Iterable<T>, encode: (T) -> JsonElement): JsonArray =
    JsonArray().apply { values.forEach { add(encode(it)) } }

/**
 * Fields are added in argument order; a repeated name within one call replaces the earlier value.
 */
internal fun actionObject(vararg fields: Pair<String, JsonElement>): JsonObject =
    JsonObject().also { row -> fields.forEach { (name, value) -> row.add(name, value) } }
