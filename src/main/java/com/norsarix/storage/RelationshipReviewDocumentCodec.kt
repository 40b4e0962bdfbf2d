/*
 * Converts relationship review documents to and from Gson JSON objects, and converts their
 * operation bodies on their own through `body` and `decodeBody`. `document` writes the shared
 * envelope, nests the encoded body, then writes projection fields flat at the top level. `decode`
 * reads the kind first and uses it to pick both the body shape and the projection shape. Decoding
 * is strict: every expected key must be present, JSON null is accepted only where a nullable
 * helper allows it, and wire names must match exactly one enum entry.
 */
package com.norsarix.storage

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norsarix.reconciliation.InventoryProjectionCodec
import com.norsarix.reconciliation.ItemReviewSummary
import com.norsarix.reconciliation.RelationshipAssociation
import com.norsarix.reconciliation.RelationshipDesignation
import com.norsarix.reconciliation.RelationshipKind
import com.norsarix.reconciliation.RelationshipProjectionCodec
import com.norsarix.reconciliation.RelationshipRole
import com.norsarix.storage.Store.Companion.obj

internal object RelationshipReviewDocumentCodec {
    /**
     * Each operation variant gets its own key set, and `decodeBody` reads back exactly these keys
     * for the matching kind. Nullable values such as the expected or new assembly id are still
     * looked up with `required` on decode, so the key itself must be present, with JSON null
     * standing for no value.
     */
    fun body(value: RelationshipOperationBodyDocument): JsonObject = when (value) {
        is RelationshipOperationBodyDocument.SetPart -> obj(
            ITEM_ID to value.itemId,
            EXPECTED_PART_OF to value.expectedAssemblyId,
            ASSEMBLY_ID to value.assemblyId,
        )
        is RelationshipOperationBodyDocument.CreateAssociation -> obj(
            ASSOCIATION_ID to value.associationId,
            ASSOCIATION to RelationshipProjectionCodec.association(value.association),
        )
        is RelationshipOperationBodyDocument.EditAssociation -> obj(
            ASSOCIATION_ID to value.associationId,
            EXPECTED_ASSOCIATION to RelationshipProjectionCodec.association(value.expected),
            ROLE to value.designation.role?.wireName,
            ROLE_ITEM_ID to value.designation.itemId,
        )
        is RelationshipOperationBodyDocument.UnlinkAssociation -> obj(
            ASSOCIATION_ID to value.associationId,
            EXPECTED_ASSOCIATION to RelationshipProjectionCodec.association(value.expected),
        )
        is RelationshipOperationBodyDocument.CreateItem -> obj(
            ITEM to AddDraftCodec.envelopeItem(value.item),
        )
        is RelationshipOperationBodyDocument.CreateAssociatedItem -> obj(
            ITEM to AddDraftCodec.envelopeItem(value.item),
            ASSOCIATION_ID to value.associationId,
            ASSOCIATION to RelationshipProjectionCodec.association(value.association),
        )
    }

    /**
     * The stored kind comes from the body variant's `kind`, so on decode the body alone decides
     * which projection keys are expected.
     */
    fun document(value: RelationshipReviewDocument): JsonObject = obj(
        INVENTORY_ID to value.inventoryId.value,
        ACTION_ID to value.actionId.value,
        KIND to value.body.kind.wireName,
        BODY to body(value.body),
        CHECKPOINT_TOKEN to value.checkpointToken,
    ).apply {
        // Gson's `add` and `addProperty` store JSON null for a null value, so absent before or
        // after values still leave their keys present, which `required` in `decode` depends on.
        when (val projection = value.projection) {
            is RelationshipReviewProjection.Part -> {
                add(ITEM, InventoryProjectionCodec.item(projection.item))
                add(BEFORE_PART_OF, projection.beforeAssembly
                    ?.let(InventoryProjectionCodec::item))
                add(AFTER_PART_OF, projection.afterAssembly
                    ?.let(InventoryProjectionCodec::item))
            }
            is RelationshipReviewProjection.Association -> {
                // Affected items are written as an ordered array, and `decode` maps them back in
                // the same order.
                add(ITEMS, items(projection.items))
                add(BEFORE_ASSOCIATION, projection.before
                    ?.let(RelationshipProjectionCodec::association))
                add(AFTER_ASSOCIATION, projection.after
                    ?.let(RelationshipProjectionCodec::association))
            }
            is RelationshipReviewProjection.RelatedItem -> {
                // A related-item projection carries both the part-of pair and the association
                // pair. All of these keys are written even when only one kind of relation applies;
                // the unused side becomes JSON null.
                addProperty(CREATED_ITEM_ID, projection.createdItemId)
                addProperty(RELATION, projection.relation.wireName)
                add(ITEM, InventoryProjectionCodec.item(projection.item))
                add(OTHER, InventoryProjectionCodec.item(projection.other))
                addProperty(OWNER_LABEL, projection.ownerLabel)
                addProperty(DESCRIPTION, projection.description)
                add(ITEMS, items(projection.items))
                add(BEFORE_PART_OF, projection.beforeAssembly
                    ?.let(InventoryProjectionCodec::item))
                add(AFTER_PART_OF, projection.afterAssembly
                    ?.let(InventoryProjectionCodec::item))
                add(BEFORE_ASSOCIATION, projection.beforeAssociation
                    ?.let(RelationshipProjectionCodec::association))
                add(AFTER_ASSOCIATION, projection.afterAssociation
                    ?.let(RelationshipProjectionCodec::association))
            }
        }
    }

    /**
     * Steps run in a fixed order: kind, then body, then projection, then the envelope. Any missing
     * key or wrong JSON type throws, and no partial document is returned.
     */
    fun decode(value: JsonObject): RelationshipReviewDocument {
        val kind = RelationshipReviewKind.fromWire(required(value, KIND).asString)
        val body = decodeBody(required(value, BODY).asJsonObject, kind)
        // The projection variant is not stored on its own; it is inferred from the kind. For
        // example, a document of kind SetPart must carry `item`, `before_part_of` and
        // `after_part_of`, or `required` throws.
        val projection: RelationshipReviewProjection = when (kind) {
            RelationshipReviewKind.SetPart -> RelationshipReviewProjection.Part(
                item = item(required(value, ITEM)),
                beforeAssembly = optionalItem(required(value, BEFORE_PART_OF)),
                afterAssembly = optionalItem(required(value, AFTER_PART_OF)),
            )
            // The three association kinds share one projection shape: the affected items plus
            // nullable before and after associations.
            RelationshipReviewKind.CreateAssociation,
            RelationshipReviewKind.EditAssociation,
            RelationshipReviewKind.UnlinkAssociation -> RelationshipReviewProjection.Association(
                items = required(value, ITEMS).asJsonArray.map(::item),
                before = optionalAssociation(required(value, BEFORE_ASSOCIATION)),
                after = optionalAssociation(required(value, AFTER_ASSOCIATION)),
            )
            // Both item-creating kinds share the widest projection, and every one of its eleven
            // keys is required.
            RelationshipReviewKind.CreateItem,
            RelationshipReviewKind.CreateAssociatedItem -> RelationshipReviewProjection.RelatedItem(
                createdItemId = required(value, CREATED_ITEM_ID).asString,
                relation = relationshipKind(required(value, RELATION).asString),
                item = item(required(value, ITEM)),
                other = item(required(value, OTHER)),
                ownerLabel = required(value, OWNER_LABEL).asString,
                description = required(value, DESCRIPTION).asString,
                items = required(value, ITEMS).asJsonArray.map(::item),
                beforeAssembly = optionalItem(required(value, BEFORE_PART_OF)),
                afterAssembly = optionalItem(required(value, AFTER_PART_OF)),
                beforeAssociation = optionalAssociation(required(value, BEFORE_ASSOCIATION)),
                afterAssociation = optionalAssociation(required(value, AFTER_ASSOCIATION)),
            )
        }
        // Inventory and action ids are wrapped back into their typed id classes from plain
        // strings.
        return RelationshipReviewDocument(
            inventoryId = ReplicaInventoryId(required(value, INVENTORY_ID).asString),
            actionId = ReplicaOperationId(required(value, ACTION_ID).asString),
            body = body,
            checkpointToken = required(value, CHECKPOINT_TOKEN).asString,
            projection = projection,
        )
    }

    /**
     * The kind is passed in separately because the body object carries no kind key of its own; it
     * is stored on the enclosing document.
     */
    fun decodeBody(
        value: JsonObject,
        kind: RelationshipReviewKind,
    ): RelationshipOperationBodyDocument = when (kind) {
        // The item id must be a string. The expected and new assembly ids may each be JSON null,
        // for example to mean no current assembly or to clear the link.
        RelationshipReviewKind.SetPart -> RelationshipOperationBodyDocument.SetPart(
            itemId = required(value, ITEM_ID).asString,
            expectedAssemblyId = required(value, EXPECTED_PART_OF).nullableText(),
            assemblyId = required(value, ASSEMBLY_ID).nullableText(),
        )
        RelationshipReviewKind.CreateAssociation ->
            RelationshipOperationBodyDocument.CreateAssociation(
                associationId = required(value, ASSOCIATION_ID).asString,
                association = association(required(value, ASSOCIATION)),
            )
        // The edited designation is stored as flat `role` and `role_item_id` keys in the body, not
        // nested, and both keys must be present even when null.
        RelationshipReviewKind.EditAssociation ->
            RelationshipOperationBodyDocument.EditAssociation(
                associationId = required(value, ASSOCIATION_ID).asString,
                expected = association(required(value, EXPECTED_ASSOCIATION)),
                designation = designation(required(value, ROLE), required(value, ROLE_ITEM_ID)),
            )
        RelationshipReviewKind.UnlinkAssociation ->
            RelationshipOperationBodyDocument.UnlinkAssociation(
                associationId = required(value, ASSOCIATION_ID).asString,
                expected = association(required(value, EXPECTED_ASSOCIATION)),
            )
        // The item record is handed to `AddDraftCodec`, which owns its format; this codec only
        // checks that it is a JSON object.
        RelationshipReviewKind.CreateItem ->
            RelationshipOperationBodyDocument.CreateItem(
                AddDraftCodec.decodeItem(required(value, ITEM).asJsonObject),
            )
        RelationshipReviewKind.CreateAssociatedItem ->
            RelationshipOperationBodyDocument.CreateAssociatedItem(
                item = AddDraftCodec.decodeItem(required(value, ITEM).asJsonObject),
                associationId = required(value, ASSOCIATION_ID).asString,
                association = association(required(value, ASSOCIATION)),
            )
    }

    /**
     * An association record needs an `ends` array of strings plus flat `role` and `role_item_id`
     * keys, which are decoded the same way as in an edit body.
     */
    private fun association(value: JsonElement): RelationshipAssociation =
        value.asJsonObject.let { record ->
            RelationshipAssociation(
                ends = required(record, ENDS).asJsonArray.map { it.asString },
                designation = designation(
                    required(record, ROLE),
                    required(record, ROLE_ITEM_ID),
                ),
            )
        }

    /**
     * A JSON null role gives a null role. Otherwise the name must match exactly one
     * `RelationshipRole` wire name: `single` throws if none match and also if more than one does.
     */
    private fun designation(
        role: JsonElement,
        item: JsonElement,
    ): RelationshipDesignation = RelationshipDesignation(
        role = role.nullableText()?.let { name ->
            RelationshipRole.entries.single { it.wireName == name }
        },
        itemId = item.nullableText(),
    )

    /**
     * Uses the same exact-match rule as roles: an unknown relation name throws instead of falling
     * back to a default.
     */
    private fun relationshipKind(value: String): RelationshipKind =
        RelationshipKind.entries.single { it.wireName == value }

    /**
     * The decode-side counterpart of `InventoryProjectionCodec.item`, rebuilding a four-field
     * summary.
     */
    private fun item(value: JsonElement): ItemReviewSummary {
        val record = value.asJsonObject
        // Set equality makes key order irrelevant but rejects both extra and missing keys. For
        // example, a record with `id`, `name`, `kind`, `path` and `note` fails here before any
        // field is read.
        if (record.keySet() != setOf(ID, NAME, KIND, PATH)) {
            throw IllegalArgumentException("Invalid relationship Item summary")
        }
        return ItemReviewSummary(
            id = required(record, ID).asString,
            name = required(record, NAME).asString,
            kind = required(record, KIND).asString,
            path = required(record, PATH).asJsonArray.map { it.asString },
        )
    }

    /**
     * Only JSON null maps to no item; the key itself has already been required by the caller.
     */
    private fun optionalItem(value: JsonElement): ItemReviewSummary? =
        if (value.isJsonNull) null else item(value)

    /**
     * Only JSON null maps to no association; any other value must decode fully or throw.
     */
    private fun optionalAssociation(value: JsonElement): RelationshipAssociation? =
        if (value.isJsonNull) null else association(value)

    private fun items(values: List<ItemReviewSummary>) = JsonArray().apply {
        values.forEach { add(InventoryProjectionCodec.item(it)) }
    }

    /**
     * A present key holding JSON null passes this check. The error message does not name the
     * missing key.
     */
    private fun required(value: JsonObject, name: String): JsonElement =
        value[name] ?: error("Missing relationship review field")

    /**
     * JSON null becomes Kotlin null, while arrays or objects still throw from `asString`.
     */
    private fun JsonElement.nullableText(): String? =
        if (isJsonNull) null else asString

    /**
     * These constants are the wire keys. Renaming one changes the stored format, and documents
     * written with the old key then fail in `required`.
     */
    private const val INVENTORY_ID = "inventory_id"
    private const val ACTION_ID = "action_id"
    /**
     * `kind` is used twice: at the top level for the review kind, and inside item summaries for
     * the item's own kind.
     */
    private const val KIND = "kind"
    private const val BODY = "body"
    private const val ITEM = "item"
    private const val ITEMS = "items"
    private const val OTHER = "other"
    private const val CREATED_ITEM_ID = "created_item_id"
    private const val RELATION = "relation"
    private const val OWNER_LABEL = "owner_label"
    private const val DESCRIPTION = "description"
    private const val ITEM_ID = "item_id"
    private const val EXPECTED_PART_OF = "expected_part_of"
    private const val ASSEMBLY_ID = "assembly_id"
    private const val BEFORE_PART_OF = "before_part_of"
    private const val AFTER_PART_OF = "after_part_of"
    private const val ASSOCIATION_ID = "association_id"
    private const val ASSOCIATION = "association"
    private const val EXPECTED_ASSOCIATION = "expected_association"
    private const val BEFORE_ASSOCIATION = "before_association"
    private const val AFTER_ASSOCIATION = "after_association"
    private const val ENDS = "ends"
    private const val ROLE = "role"
    private const val ROLE_ITEM_ID = "role_item_id"
    private const val CHECKPOINT_TOKEN = "checkpoint_token"
    private const val ID = "id"
    private const val NAME = "name"
    private const val PATH = "path"
}
