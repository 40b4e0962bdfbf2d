/*
 * Converts relationship projections, options and associations into Gson JSON objects, passing each
 * Item summary to InventoryProjectionCodec.item and writing absent values as JSON null. projection
 * and options build top-level documents, and link and association nest inside them, so each
 * goes_with entry carries its association's ends, role and role Item id. relationshipKind goes the
 * other way, matching a wire string to a RelationshipKind.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object RelationshipProjectionCodec {
    private const val ASSOCIATION = "association"
    private const val ASSOCIATION_ID = "association_id"
    private const val CANDIDATES = "candidates"
    private const val ENDS = "ends"
    private const val GOES_WITH = "goes_with"
    private const val ITEM = "item"
    private const val LABEL = "label"
    private const val OTHER = "other"
    private const val PARTS = "parts"
    private const val PART_OF = "part_of"
    private const val ROLE = "role"
    private const val ROLE_ITEM_ID = "role_item_id"

    fun projection(value: RelationshipProjection): JsonObject = document(
        ITEM to InventoryProjectionCodec.item(value.item),
        PART_OF to nullableItem(value.assembly),
        PARTS to items(value.parts),
        GOES_WITH to JsonArray().also { links -> value.goesWith.forEach { links.add(link(it)) } },
    )

    fun options(value: RelationshipOptions): JsonObject = document(
        ITEM to InventoryProjectionCodec.item(value.item),
        CANDIDATES to JsonArray().also { candidates ->
            value.candidates.forEach { candidate ->
                candidates.add(
                    document(
                        ITEM to InventoryProjectionCodec.item(candidate.item),
                        PART_OF to nullableItem(candidate.assembly),
                    ),
                )
            }
        },
    )

    fun association(value: RelationshipAssociation): JsonObject {
        val role = value.designation.role
        // role and role_item_id are both null or both set, because RelationshipDesignation
        // enforces this.
        return document(
            ENDS to strings(value.ends),
            ROLE to nullable(role?.wireName),
            ROLE_ITEM_ID to nullable(value.designation.itemId),
        )
    }

    /**
     * Exactly one wire name must match; an unknown string throws Invalid naming the
     * relationship_kind field.
     */
    internal fun relationshipKind(value: String): RelationshipKind = RelationshipKind.entries
        .singleOrNull { kind -> kind.wireName == value }
        ?: throw Invalid("relationship_kind")

    private fun link(value: RelationshipLink): JsonObject = document(
        ASSOCIATION_ID to JsonPrimitive(value.associationId),
        OTHER to InventoryProjectionCodec.item(value.other),
        ASSOCIATION to association(value.association),
        LABEL to JsonPrimitive(value.label),
    )

    private fun items(values: List<ItemReviewSummary>): JsonArray = JsonArray().also { array ->
        values.forEach { array.add(InventoryProjectionCodec.item(it)) }
    }

    /**
     * A missing assembly is written as JSON null.
     */
    private fun nullableItem(value: ItemReviewSummary?): JsonElement = value
        ?.let(InventoryProjectionCodec::item)
        ?: JsonNull.INSTANCE

    /**
     * A null string becomes JSON null, and a non-null one becomes a JSON string primitive.
     */
    private fun nullable(value: String?): JsonElement = value?.let(::JsonPrimitive) ?: JsonNull.INSTANCE
}
