/*
 * Turns review and search projections into Gson JSON trees with snake_case keys. Each public
 * method maps one projection type to a JSON object or array. Nested lists reuse item and location,
 * so an item or location has the same shape wherever it appears. Nullable values are written as
 * explicit JSON null instead of being left out, so a reader can expect every key.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal object InventoryProjectionCodec {
    private const val ID = "id"
    private const val NAME = "name"
    private const val KIND = "kind"
    private const val PATH = "path"

    private const val ITEM_ID = "item_id"
    private const val TARGET_IDS = "target_ids"
    private const val ITEM_COUNT = "item_count"
    private const val DESCENDANT_COUNT = "descendant_count"
    private const val PHOTO_COUNT = "photo_count"
    private const val PART_LINK_COUNT = "part_link_count"
    private const val GOES_WITH_COUNT = "goes_with_count"
    private const val SURVIVORS = "survivors"

    private const val ITEM_IDS = "item_ids"
    private const val SOURCE = "source"
    private const val ITEMS = "items"
    private const val DESTINATIONS = "destinations"

    private const val SUGGESTED = "suggested"
    private const val NEEDS_LOCATION = "needs_location"

    private const val MATCH_FIELD = "match_field"
    private const val SNIPPET = "snippet"
    private const val NAME_SPANS = "name_spans"
    private const val SNIPPET_SPANS = "snippet_spans"

    /**
     * The id, name and kind are always written as primitives, and the path is written as an array
     * of strings.
     */
    fun item(value: ItemReviewSummary): JsonObject =
        document(
            ID to JsonPrimitive(value.id),
            NAME to JsonPrimitive(value.name),
            KIND to JsonPrimitive(value.kind),
            PATH to strings(value.path),
        )

    /**
     * The id and kind may be null. They are written through nullable, so an unknown id still gives
     * "id": null rather than a missing key.
     */
    fun location(value: LocationReviewSummary): JsonObject =
        document(
            ID to nullable(value.id),
            PATH to strings(value.path),
            KIND to nullable(value.kind),
        )

    fun locations(values: List<LocationReviewSummary>): JsonArray =
        JsonArray().also { array -> values.forEach { value -> array.add(location(value)) } }

    private fun items(values: List<ItemReviewSummary>): JsonArray =
        JsonArray().also { array -> values.forEach { value -> array.add(item(value)) } }

    /**
     * Items and survivors both use the item shape. The counts are copied as given, not worked out
     * from the lengths of those lists, so they can differ from them.
     */
    fun deletion(value: DeleteImpact): JsonObject =
        document(
            ITEM_ID to JsonPrimitive(value.itemId),
            TARGET_IDS to strings(value.targetIds),
            ITEMS to items(value.items),
            ITEM_COUNT to JsonPrimitive(value.itemCount),
            DESCENDANT_COUNT to JsonPrimitive(value.descendantCount),
            PHOTO_COUNT to JsonPrimitive(value.photoCount),
            PART_LINK_COUNT to JsonPrimitive(value.partLinkCount),
            GOES_WITH_COUNT to JsonPrimitive(value.goesWithCount),
            SURVIVORS to items(value.survivors),
        )

    /**
     * The source key holds a value whose JSON type depends on the location case, as laid out in
     * source.
     */
    fun moveOptions(value: MoveOptions): JsonObject =
        document(
            ITEM_IDS to strings(value.itemIds),
            SOURCE to source(value.source),
            ITEMS to items(value.items),
            DESCENDANT_COUNT to JsonPrimitive(value.descendantCount),
            DESTINATIONS to locations(value.destinations),
        )

    /**
     * A missing suggestion is written as JSON null, so the suggested key is present in every
     * result.
     */
    fun relatedLocations(value: RelatedItemLocations): JsonObject =
        document(
            DESTINATIONS to locations(value.destinations),
            SUGGESTED to (value.suggested?.let(::location) ?: JsonNull.INSTANCE),
        )

    /**
     * The match field is written by its wireName rather than the Kotlin name. Name and snippet
     * highlights are written as lists of [start, end] pairs.
     */
    fun search(values: List<ItemSearchProjection>): JsonArray =
        JsonArray().also { array ->
            values.forEach { value ->
                array.add(
                    document(
                        ID to JsonPrimitive(value.id),
                        NAME to JsonPrimitive(value.name),
                        PATH to strings(value.path),
                        KIND to JsonPrimitive(value.kind),
                        MATCH_FIELD to JsonPrimitive(value.matchField.wireName),
                        SNIPPET to JsonPrimitive(value.snippet),
                        NAME_SPANS to spans(value.nameSpans),
                        SNIPPET_SPANS to spans(value.snippetSpans),
                    ),
                )
            }
        }

    /**
     * Three cases share one key, and a reader tells them apart by JSON type. The inventory root
     * gives null, an item gives its id as a bare string, and a needs-location case gives an object
     * such as {"needs_location": "x"}.
     */
    private fun source(value: ReviewedSourceLocation): JsonElement =
        when (value) {
            ReviewedSourceLocation.InventoryRoot -> JsonNull.INSTANCE
            is ReviewedSourceLocation.InItem -> JsonPrimitive(value.itemId)
            is ReviewedSourceLocation.NeedsLocation ->
                document(NEEDS_LOCATION to JsonPrimitive(value.deletedItemId))
        }

    /**
     * Each span becomes a two-element array. For example, start 3 and end 7 give [3,7].
     */
    private fun spans(values: List<TextSpan>): JsonArray =
        JsonArray().also { array ->
            values.forEach { span -> array.add(JsonArray().also { pair -> pair.add(span.start); pair.add(span.end) }) }
        }

    /**
     * Maps a Kotlin null to JsonNull and any other string to a JSON string.
     */
    private fun nullable(value: String?): JsonElement =
        value?.let(::JsonPrimitive) ?: JsonNull.INSTANCE
}
