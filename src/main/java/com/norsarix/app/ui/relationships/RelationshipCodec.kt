/*
 * Converts relationship reviews and drafts between the storage documents, the UI review and draft
 * types, and Gson JSON. The two storage methods copy fields directly. JSON decoding is strict:
 * each object must carry exactly its expected key set, identities must be 32 lowercase hex
 * characters, checkpoint tokens 64, and enum values must match a wire name. A review's "kind"
 * value chooses the Part, association or related-Item decoder, and the latter two then check the
 * body against the before and after snapshots. Both JSON encoders decode their own output and
 * require it to equal the input, so they refuse anything their decoders would reject.
 */
package com.norsarix.app.ui.relationships

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.norsarix.app.ai.RetainedAddDraftCodec
import com.norsarix.app.data.model.ItemActionReviewCodec
import com.norsarix.reconciliation.ItemReviewSummary
import com.norsarix.reconciliation.RelationshipAssociation
import com.norsarix.reconciliation.RelationshipDesignation
import com.norsarix.reconciliation.RelationshipKind
import com.norsarix.reconciliation.RelationshipRole
import com.norsarix.storage.RelationshipOperationBodyDocument
import com.norsarix.storage.RelationshipReviewDocument
import com.norsarix.storage.RelationshipReviewProjection
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.ReplicaOperationId

/**
 * Stateless object. Its members share nothing but the key-name constants and the key sets in
 * Fields.
 */
object RelationshipCodec {

    /**
     * Builds the UI review from a stored document. The body is converted first, then the
     * projection subtype decides which review subtype is built. The inventory and action ids are
     * unwrapped from their storage wrappers, and no identity or token format is checked on this
     * path.
     */
    fun review(value: RelationshipReviewDocument): RelationshipReview {
        val document = body(value.body)
        return when (val projection = value.projection) {
            is RelationshipReviewProjection.Part -> {
                // Throws ClassCastException if a Part projection was stored with any body other
                // than SetPart. The association and related-Item branches accept whatever body was
                // stored, without a cast.
                val body = document as RelationshipReviewBody.SetPart
                RelationshipReview.Part(
                    inventoryId = value.inventoryId.value,
                    actionId = value.actionId.value,
                    body = body,
                    checkpointToken = value.checkpointToken,
                    item = projection.item,
                    beforeAssembly = projection.beforeAssembly,
                    afterAssembly = projection.afterAssembly,
                )
            }
            is RelationshipReviewProjection.Association -> RelationshipReview.Association(
                inventoryId = value.inventoryId.value,
                actionId = value.actionId.value,
                body = document,
                checkpointToken = value.checkpointToken,
                items = projection.items,
                before = projection.before,
                after = projection.after,
            )
            is RelationshipReviewProjection.RelatedItem -> RelationshipReview.RelatedItem(
                inventoryId = value.inventoryId.value,
                actionId = value.actionId.value,
                body = document,
                checkpointToken = value.checkpointToken,
                createdItemId = projection.createdItemId,
                relation = projection.relation,
                item = projection.item,
                other = projection.other,
                ownerLabel = projection.ownerLabel,
                description = projection.description,
                items = projection.items,
                beforeAssembly = projection.beforeAssembly,
                afterAssembly = projection.afterAssembly,
                beforeAssociation = projection.beforeAssociation,
                afterAssociation = projection.afterAssociation,
            )
        }
    }

    /**
     * Inverse of review(document): copies the snapshot fields into the projection for the same
     * subtype and rewraps the ids. No JSON validation or body-versus-snapshot consistency check
     * runs here.
     */
    fun storageReview(value: RelationshipReview): RelationshipReviewDocument {
        val projection = when (value) {
            is RelationshipReview.Part -> RelationshipReviewProjection.Part(
                item = value.item,
                beforeAssembly = value.beforeAssembly,
                afterAssembly = value.afterAssembly,
            )
            is RelationshipReview.Association -> RelationshipReviewProjection.Association(
                items = value.items,
                before = value.before,
                after = value.after,
            )
            is RelationshipReview.RelatedItem -> RelationshipReviewProjection.RelatedItem(
                createdItemId = value.createdItemId,
                relation = value.relation,
                item = value.item,
                other = value.other,
                ownerLabel = value.ownerLabel,
                description = value.description,
                items = value.items,
                beforeAssembly = value.beforeAssembly,
                afterAssembly = value.afterAssembly,
                beforeAssociation = value.beforeAssociation,
                afterAssociation = value.afterAssociation,
            )
        }
        // The body goes through storageBody. Item drafts inside create bodies are converted by
        // RetainedAddDraftCodec.storageItem there.
        return RelationshipReviewDocument(
            inventoryId = ReplicaInventoryId(value.inventoryId),
            actionId = ReplicaOperationId(value.actionId),
            body = storageBody(value.body),
            checkpointToken = value.checkpointToken,
            projection = projection,
        )
    }

    /**
     * Rebuilds a designation by looking up the role whose wireName equals the given role's. single
     * throws NoSuchElementException unless exactly one entry matches. A null role stays null, and
     * itemId is passed through unchecked.
     */
    fun storageDesignation(value: RelationshipDesignation): RelationshipDesignation =
        RelationshipDesignation(
            role = value.role?.let { role ->
                RelationshipRole.entries.single { it.wireName == role.wireName }
            },
            itemId = value.itemId,
        )

    /**
     * Resolves the kind by wire name. single throws NoSuchElementException when no entry or more
     * than one entry matches.
     */
    fun storageKind(value: com.norsarix.reconciliation.RelationshipKind): RelationshipKind =
        RelationshipKind.entries.single { it.wireName == value.wireName }

    /**
     * Decodes a review from JSON. It reads only "kind" before dispatching, so a missing "kind"
     * fails with "Missing relationship field" and an unknown one with "Invalid relationship review
     * kind". Each decoder then checks the full key set, which includes "kind".
     */
    fun review(value: JsonElement): RelationshipReview {
        val root = objectValue(value, "relationship review")
        // The when is an expression over the enum, so it must be exhaustive. Adding a review kind
        // will not compile until it is routed to one of the three decoders.
        return when (val kind = reviewKind(field(root, "kind"))) {
            RelationshipReviewKind.SetPart -> partReview(root)
            RelationshipReviewKind.CreateAssociation,
            RelationshipReviewKind.EditAssociation,
            RelationshipReviewKind.UnlinkAssociation -> associationReview(root, kind)
            RelationshipReviewKind.CreateItem,
            RelationshipReviewKind.CreateAssociatedItem -> relatedItemReview(root, kind)
        }
    }

    /**
     * Builds the JSON for a review. "kind" is written from body.kind, so the kind and the body
     * cannot disagree. Ids and the token are format-checked as they are written. The round trip
     * also runs the snapshot checks in associationReview and relatedItemReview, so a review whose
     * snapshots contradict its body is rejected here with IllegalArgumentException.
     */
    fun encodeReview(value: RelationshipReview): JsonObject {
        val root = when (value) {
            is RelationshipReview.Part -> objectOf(
                "inventory_id" to JsonPrimitive(checkedId(value.inventoryId, "Inventory")),
                "action_id" to JsonPrimitive(checkedId(value.actionId, "action")),
                "kind" to JsonPrimitive(value.body.kind.wireName),
                "body" to body(value.body),
                "checkpoint_token" to JsonPrimitive(checkedToken(value.checkpointToken)),
                "item" to item(value.item),
                "before_part_of" to nullable(value.beforeAssembly, ::item),
                "after_part_of" to nullable(value.afterAssembly, ::item),
            )
            is RelationshipReview.Association -> objectOf(
                "inventory_id" to JsonPrimitive(checkedId(value.inventoryId, "Inventory")),
                "action_id" to JsonPrimitive(checkedId(value.actionId, "action")),
                "kind" to JsonPrimitive(value.body.kind.wireName),
                "body" to body(value.body),
                "checkpoint_token" to JsonPrimitive(checkedToken(value.checkpointToken)),
                "items" to array(value.items, ::item),
                "before_association" to nullable(value.before, ::association),
                "after_association" to nullable(value.after, ::association),
            )
            is RelationshipReview.RelatedItem -> objectOf(
                "inventory_id" to JsonPrimitive(checkedId(value.inventoryId, "Inventory")),
                "action_id" to JsonPrimitive(checkedId(value.actionId, "action")),
                "kind" to JsonPrimitive(value.body.kind.wireName),
                "body" to body(value.body),
                "checkpoint_token" to JsonPrimitive(checkedToken(value.checkpointToken)),
                "created_item_id" to JsonPrimitive(checkedId(value.createdItemId, "created Item")),
                "relation" to JsonPrimitive(value.relation.wireName),
                "item" to item(value.item),
                "other" to item(value.other),
                "owner_label" to JsonPrimitive(value.ownerLabel),
                "description" to JsonPrimitive(value.description),
                "items" to array(value.items, ::item),
                "before_part_of" to nullable(value.beforeAssembly, ::item),
                "after_part_of" to nullable(value.afterAssembly, ::item),
                "before_association" to nullable(value.beforeAssociation, ::association),
                "after_association" to nullable(value.afterAssociation, ::association),
            )
        }
        // The encoded form must decode back to the same review.
        require(review(root) == value) { "Invalid typed relationship review" }
        return root
    }

    /**
     * JsonParser.parseString throws on malformed text. A parsed value that is not an object, or
     * that has the wrong keys, is then rejected by draft.
     */
    fun decodeDraft(raw: String): RelationshipDraft = draft(JsonParser.parseString(raw))

    /**
     * Serialises a draft. The edited flag is stored under the key "dirty". A nested review goes
     * through encodeReview, which runs its own round-trip check. A null review, new item, role or
     * id is written as JSON null rather than omitted, because the decoder requires every key to be
     * present.
     */
    fun encodeDraft(value: RelationshipDraft): String {
        val root = objectOf(
            "relation" to JsonPrimitive(value.relation.wireName),
            "page" to JsonPrimitive(value.page.wireName),
            "target_id" to nullableId(value.targetId, "target Item"),
            "review" to nullable(value.review, ::encodeReview),
            "attempted" to JsonPrimitive(value.attempted),
            "action" to JsonPrimitive(value.action.wireName),
            "association_id" to nullableId(value.associationId, "association"),
            "role" to nullableText(value.role?.wireName),
            "role_item_id" to nullableId(value.roleItemId, "role Item"),
            "new_item" to nullable(value.newItem, RetainedAddDraftCodec::encodeItem),
            "location_chosen" to JsonPrimitive(value.locationChosen),
            "dirty" to JsonPrimitive(value.edited),
        )
        // Decodes the object it just built and requires equality with the input, including the
        // nested review and new item, before returning it as compact JSON text.
        require(draft(root) == value) { "Invalid typed relationship draft" }
        return root.toString()
    }

    /**
     * Decodes an association object with exactly the keys ends, role and role_item_id. Every end
     * must be a 32-hex identity and their order is kept. The number of ends is not checked, so an
     * empty array decodes.
     */
    fun association(value: JsonElement): RelationshipAssociation {
        val root = record(value, Fields.ASSOCIATION, "association")
        return RelationshipAssociation(
            ends = array(field(root, ENDS)).map { id(it, "association Item") },
            designation = designation(
                role = field(root, ROLE),
                roleItemId = field(root, ROLE_ITEM_ID),
            ),
        )
    }

    /**
     * Each element is decoded by ItemActionReviewCodec and then has its id checked. A non-array
     * value throws "Invalid relationship list".
     */
    fun itemSummaries(value: JsonElement): List<ItemReviewSummary> =
        array(value).map(::item)

    /**
     * Nullable draft members must still appear as explicit JSON null. An object missing any key
     * fails the exact key check before any field is read.
     */
    private fun draft(value: JsonElement): RelationshipDraft {
        val root = record(value, Fields.DRAFT, "relationship draft")
        return RelationshipDraft(
            relation = relation(field(root, RELATION)),
            page = page(field(root, PAGE)),
            targetId = nullableId(field(root, TARGET_ID), "target Item"),
            review = decodeNullable(field(root, REVIEW), ::review),
            attempted = flag(field(root, ATTEMPTED)),
            action = draftAction(field(root, ACTION)),
            associationId = nullableId(field(root, ASSOCIATION_ID), "association"),
            role = nullableText(field(root, ROLE))?.let(::role),
            roleItemId = nullableId(field(root, ROLE_ITEM_ID), "role Item"),
            newItem = decodeNullable(field(root, NEW_ITEM), RetainedAddDraftCodec::decodeItem),
            locationChosen = flag(field(root, LOCATION_CHOSEN)),
            edited = flag(field(root, DIRTY)),
        )
    }

    /**
     * The cast cannot fail because body(…, SetPart) only builds SetPart. Unlike the other two
     * review decoders, no check ties the item or assembly snapshots to the body.
     */
    private fun partReview(root: JsonObject): RelationshipReview.Part {
        exact(root, Fields.PART_REVIEW, "Part review")
        val operation = body(
            value = field(root, BODY),
            kind = RelationshipReviewKind.SetPart,
        ) as RelationshipReviewBody.SetPart
        return RelationshipReview.Part(
            inventoryId = id(field(root, INVENTORY_ID), "Inventory"),
            actionId = id(field(root, ACTION_ID), "action"),
            body = operation,
            checkpointToken = token(field(root, CHECKPOINT_TOKEN)),
            item = item(field(root, ITEM)),
            beforeAssembly = decodeNullable(field(root, BEFORE_PART_OF), ::item),
            afterAssembly = decodeNullable(field(root, AFTER_PART_OF), ::item),
        )
    }

    /**
     * After decoding, checks that the snapshots match the body. For a create, before must be null
     * and after must equal the proposed association. For an edit, before must equal the expected
     * association, and after must equal that same association with the new designation. For an
     * unlink, before must equal the expected association and after must be null. Any other body
     * kind fails with IllegalStateException.
     */
    private fun associationReview(
        root: JsonObject,
        kind: RelationshipReviewKind,
    ): RelationshipReview.Association {
        exact(root, Fields.ASSOCIATION_REVIEW, "association review")
        return RelationshipReview.Association(
            inventoryId = id(field(root, INVENTORY_ID), "Inventory"),
            actionId = id(field(root, ACTION_ID), "action"),
            body = body(field(root, BODY), kind),
            checkpointToken = token(field(root, CHECKPOINT_TOKEN)),
            items = itemSummaries(field(root, ITEMS)),
            before = decodeNullable(field(root, BEFORE_ASSOCIATION), ::association),
            after = decodeNullable(field(root, AFTER_ASSOCIATION), ::association),
        ).also { review ->
            when (val operation = review.body) {
                is RelationshipReviewBody.CreateAssociation ->
                    require(review.before == null && review.after == operation.association) {
                        "Created association review changed its relationship"
                    }
                is RelationshipReviewBody.EditAssociation -> {
                    // The source snapshot must be exactly the association the edit was based on,
                    // including its ends and current designation.
                    require(review.before == operation.expected) {
                        "Edited association review changed its source"
                    }
                    // Only the designation may change. For example, if expected has ends [a, b],
                    // role X and item a, and the body proposes role Y and item b, then after must
                    // have ends [a, b], role Y and item b.
                    require(
                        review.after == operation.expected.copy(
                            designation = operation.designation,
                        ),
                    ) { "Edited association review changed its proposal" }
                }
                is RelationshipReviewBody.UnlinkAssociation ->
                    require(review.before == operation.expected && review.after == null) {
                        "Unlink review changed its relationship"
                    }
                else -> error("Unexpected association review body")
            }
        }
    }

    /**
     * Decodes a review for a newly created Item. It then checks the proposed Item draft against
     * the summary and description, and checks that the membership snapshots describe only what the
     * body adds. A body that is neither CreateItem nor CreateAssociatedItem fails with
     * IllegalStateException.
     */
    private fun relatedItemReview(
        root: JsonObject,
        kind: RelationshipReviewKind,
    ): RelationshipReview.RelatedItem {
        exact(root, Fields.RELATED_ITEM_REVIEW, "related-Item review")
        return RelationshipReview.RelatedItem(
            inventoryId = id(field(root, INVENTORY_ID), "Inventory"),
            actionId = id(field(root, ACTION_ID), "action"),
            body = body(field(root, BODY), kind),
            checkpointToken = token(field(root, CHECKPOINT_TOKEN)),
            createdItemId = id(field(root, CREATED_ITEM_ID), "created Item"),
            relation = relation(field(root, RELATION)),
            item = item(field(root, ITEM)),
            other = item(field(root, OTHER)),
            ownerLabel = text(field(root, OWNER_LABEL)),
            description = text(field(root, DESCRIPTION)),
            items = itemSummaries(field(root, ITEMS)),
            beforeAssembly = decodeNullable(field(root, BEFORE_PART_OF), ::item),
            afterAssembly = decodeNullable(field(root, AFTER_PART_OF), ::item),
            beforeAssociation = decodeNullable(
                field(root, BEFORE_ASSOCIATION),
                ::association,
            ),
            afterAssociation = decodeNullable(
                field(root, AFTER_ASSOCIATION),
                ::association,
            ),
        ).also { review ->
            val proposed = when (val operation = review.body) {
                is RelationshipReviewBody.CreateItem -> operation.item
                is RelationshipReviewBody.CreateAssociatedItem -> operation.item
                else -> error("Unexpected related-Item body")
            }
            // Only the name and the description are compared with the draft. createdItemId,
            // relation, other, ownerLabel and items are not cross-checked against the body.
            require(
                review.item.name == proposed.name &&
                    review.description == proposed.fields.description,
            ) { "Related-Item review changed the Item values" }
            // For CreateItem, afterAssembly?.id must equal the draft's partOf. If partOf is "p",
            // afterAssembly must be present with id "p". If partOf is null, afterAssembly must be
            // null. Both association snapshots must be null.
            when (val operation = review.body) {
                is RelationshipReviewBody.CreateItem ->
                    require(
                        review.beforeAssembly == null &&
                            review.afterAssembly?.id == proposed.fields.partOf &&
                            review.beforeAssociation == null &&
                            review.afterAssociation == null,
                    ) { "New Part review changed its membership" }
                is RelationshipReviewBody.CreateAssociatedItem ->
                    require(
                        review.beforeAssembly == null &&
                            review.afterAssembly == null &&
                            review.beforeAssociation == null &&
                            review.afterAssociation == operation.association,
                    ) { "New associated Item review changed its relationship" }
                else -> error("Unexpected related-Item body")
            }
        }
    }

    /**
     * Decodes a body whose kind the caller supplies, because the body object carries no "kind" key
     * of its own. Each branch first requires that branch's exact key set, so one body cannot be
     * read as another kind.
     */
    fun body(value: JsonElement, kind: RelationshipReviewKind): RelationshipReviewBody {
        val root = objectValue(value, "relationship review body")
        return when (kind) {
            // Both assembly ids may independently be JSON null. Any non-null value must be a
            // 32-hex identity.
            RelationshipReviewKind.SetPart -> {
                exact(root, Fields.PART_BODY, "Part body")
                RelationshipReviewBody.SetPart(
                    itemId = id(field(root, ITEM_ID), "Part Item"),
                    expectedAssemblyId = nullableId(
                        element = field(root, EXPECTED_PART_OF),
                        kind = "current assembly",
                    ),
                    assemblyId = nullableId(
                        element = field(root, ASSEMBLY_ID),
                        kind = "proposed assembly",
                    ),
                )
            }
            // The proposed association is fully decoded, so associationReview can compare it with
            // the after snapshot.
            RelationshipReviewKind.CreateAssociation -> {
                exact(root, Fields.CREATE_ASSOCIATION_BODY, "create-association body")
                RelationshipReviewBody.CreateAssociation(
                    associationId = id(field(root, ASSOCIATION_ID), "association"),
                    association = association(field(root, ASSOCIATION)),
                )
            }
            // The new role and role_item_id sit flat in the body object rather than in a nested
            // designation object.
            RelationshipReviewKind.EditAssociation -> {
                exact(root, Fields.EDIT_ASSOCIATION_BODY, "edit-association body")
                RelationshipReviewBody.EditAssociation(
                    associationId = id(field(root, ASSOCIATION_ID), "association"),
                    expected = association(field(root, EXPECTED_ASSOCIATION)),
                    designation = designation(
                        role = field(root, ROLE),
                        roleItemId = field(root, ROLE_ITEM_ID),
                    ),
                )
            }
            // Carries the association as it is expected to look before the unlink.
            // associationReview requires the before snapshot to equal it.
            RelationshipReviewKind.UnlinkAssociation -> {
                exact(root, Fields.UNLINK_ASSOCIATION_BODY, "unlink-association body")
                RelationshipReviewBody.UnlinkAssociation(
                    associationId = id(field(root, ASSOCIATION_ID), "association"),
                    expected = association(field(root, EXPECTED_ASSOCIATION)),
                )
            }
            // The Item draft is decoded entirely by RetainedAddDraftCodec, so its keys and rules
            // are not checked here.
            RelationshipReviewKind.CreateItem -> {
                exact(root, Fields.CREATE_ITEM_BODY, "create-Item body")
                RelationshipReviewBody.CreateItem(
                    item = RetainedAddDraftCodec.decodeItem(field(root, ITEM)),
                )
            }
            // Combines the Item draft with the association it will join. relatedItemReview
            // requires the after-association snapshot to equal this association.
            RelationshipReviewKind.CreateAssociatedItem -> {
                exact(root, Fields.CREATE_ASSOCIATED_BODY, "create-associated-Item body")
                RelationshipReviewBody.CreateAssociatedItem(
                    item = RetainedAddDraftCodec.decodeItem(field(root, ITEM)),
                    associationId = id(field(root, ASSOCIATION_ID), "association"),
                    association = association(field(root, ASSOCIATION)),
                )
            }
        }
    }

    /**
     * Field-by-field copy from the storage body to the UI body. Only the Item drafts are
     * converted, by RetainedAddDraftCodec.item. There is no else branch, so a new document subtype
     * must be handled here to compile.
     */
    private fun body(value: RelationshipOperationBodyDocument): RelationshipReviewBody =
        when (value) {
            is RelationshipOperationBodyDocument.SetPart ->
                RelationshipReviewBody.SetPart(
                    itemId = value.itemId,
                    expectedAssemblyId = value.expectedAssemblyId,
                    assemblyId = value.assemblyId,
                )
            is RelationshipOperationBodyDocument.CreateAssociation ->
                RelationshipReviewBody.CreateAssociation(
                    associationId = value.associationId,
                    association = value.association,
                )
            is RelationshipOperationBodyDocument.EditAssociation ->
                RelationshipReviewBody.EditAssociation(
                    associationId = value.associationId,
                    expected = value.expected,
                    designation = value.designation,
                )
            is RelationshipOperationBodyDocument.UnlinkAssociation ->
                RelationshipReviewBody.UnlinkAssociation(
                    associationId = value.associationId,
                    expected = value.expected,
                )
            is RelationshipOperationBodyDocument.CreateItem ->
                RelationshipReviewBody.CreateItem(
                    item = RetainedAddDraftCodec.item(value.item),
                )
            is RelationshipOperationBodyDocument.CreateAssociatedItem ->
                RelationshipReviewBody.CreateAssociatedItem(
                    item = RetainedAddDraftCodec.item(value.item),
                    associationId = value.associationId,
                    association = value.association,
                )
        }

    /**
     * Exact inverse of the private body(document) mapping. Each Item draft is converted back with
     * RetainedAddDraftCodec.storageItem.
     */
    private fun storageBody(
        value: RelationshipReviewBody,
    ): RelationshipOperationBodyDocument =
        when (value) {
            is RelationshipReviewBody.SetPart ->
                RelationshipOperationBodyDocument.SetPart(
                    itemId = value.itemId,
                    expectedAssemblyId = value.expectedAssemblyId,
                    assemblyId = value.assemblyId,
                )
            is RelationshipReviewBody.CreateAssociation ->
                RelationshipOperationBodyDocument.CreateAssociation(
                    associationId = value.associationId,
                    association = value.association,
                )
            is RelationshipReviewBody.EditAssociation ->
                RelationshipOperationBodyDocument.EditAssociation(
                    associationId = value.associationId,
                    expected = value.expected,
                    designation = value.designation,
                )
            is RelationshipReviewBody.UnlinkAssociation ->
                RelationshipOperationBodyDocument.UnlinkAssociation(
                    associationId = value.associationId,
                    expected = value.expected,
                )
            is RelationshipReviewBody.CreateItem ->
                RelationshipOperationBodyDocument.CreateItem(
                    item = RetainedAddDraftCodec.storageItem(value.item),
                )
            is RelationshipReviewBody.CreateAssociatedItem ->
                RelationshipOperationBodyDocument.CreateAssociatedItem(
                    item = RetainedAddDraftCodec.storageItem(value.item),
                    associationId = value.associationId,
                    association = value.association,
                )
        }

    /**
     * Writes the key set that body(JsonElement, kind) expects for the same kind, and no "kind"
     * key. Ids are checked as written, but only encodeReview round-trips the result.
     */
    fun body(value: RelationshipReviewBody): JsonObject = when (value) {
        is RelationshipReviewBody.SetPart -> objectOf(
            "item_id" to JsonPrimitive(checkedId(value.itemId, "Part Item")),
            "expected_part_of" to nullableId(value.expectedAssemblyId, "current assembly"),
            "assembly_id" to nullableId(value.assemblyId, "proposed assembly"),
        )
        is RelationshipReviewBody.CreateAssociation -> objectOf(
            "association_id" to JsonPrimitive(checkedId(value.associationId, "association")),
            "association" to association(value.association),
        )
        is RelationshipReviewBody.EditAssociation -> objectOf(
            "association_id" to JsonPrimitive(checkedId(value.associationId, "association")),
            "expected_association" to association(value.expected),
            "role" to nullableText(value.designation.role?.wireName),
            "role_item_id" to nullableId(value.designation.itemId, "role Item"),
        )
        is RelationshipReviewBody.UnlinkAssociation -> objectOf(
            "association_id" to JsonPrimitive(checkedId(value.associationId, "association")),
            "expected_association" to association(value.expected),
        )
        is RelationshipReviewBody.CreateItem -> objectOf(
            "item" to RetainedAddDraftCodec.encodeItem(value.item),
        )
        is RelationshipReviewBody.CreateAssociatedItem -> objectOf(
            "item" to RetainedAddDraftCodec.encodeItem(value.item),
            "association_id" to JsonPrimitive(checkedId(value.associationId, "association")),
            "association" to association(value.association),
        )
    }

    /**
     * Writes the ends in order and flattens the designation into role and role_item_id, matching
     * Fields.ASSOCIATION.
     */
    private fun association(value: RelationshipAssociation): JsonObject = objectOf(
        "ends" to array(value.ends) { JsonPrimitive(checkedId(it, "association Item")) },
        "role" to nullableText(value.designation.role?.wireName),
        "role_item_id" to nullableId(value.designation.itemId, "role Item"),
    )

    /**
     * Decodes the summary through ItemActionReviewCodec, then rejects it with
     * IllegalArgumentException if its id is not 32 lowercase hex.
     */
    private fun item(value: JsonElement): ItemReviewSummary =
        ItemActionReviewCodec.itemSummary(value).also { checkedId(it.id, "Item") }

    /**
     * Encodes the summary first, then checks its id. A bad id throws before the JSON is returned.
     */
    private fun item(value: ItemReviewSummary): JsonObject =
        ItemActionReviewCodec.itemSummary(value).also { checkedId(value.id, "Item") }

    /**
     * The role and the role Item are independent. Either may be null, so a role without an Item,
     * or an Item without a role, both decode.
     */
    private fun designation(
        role: JsonElement,
        roleItemId: JsonElement,
    ): RelationshipDesignation = RelationshipDesignation(
        role = nullableText(role)?.let(this::role),
        itemId = nullableId(roleItemId, "role Item"),
    )

    /**
     * Shared pattern for the enum readers below. The value must be a JSON string that matches
     * exactly one entry's wireName. No match, or more than one match, throws
     * IllegalArgumentException.
     */
    private fun relation(element: JsonElement): RelationshipKind {
        val value = text(element)
        return RelationshipKind.entries.singleOrNull { it.wireName == value }
            ?: throw IllegalArgumentException("Invalid relationship kind")
    }

    /**
     * Resolves the draft's page by wire name, in the same way.
     */
    private fun page(element: JsonElement): RelationshipPage {
        val value = text(element)
        return RelationshipPage.entries.singleOrNull { it.wireName == value }
            ?: throw IllegalArgumentException("Invalid relationship page")
    }

    /**
     * Resolves the draft action by wire name, in the same way.
     */
    private fun draftAction(element: JsonElement): RelationshipDraftAction {
        val value = text(element)
        return RelationshipDraftAction.entries.singleOrNull { it.wireName == value }
            ?: throw IllegalArgumentException("Invalid relationship draft action")
    }

    /**
     * Resolves the review kind by wire name, in the same way.
     */
    private fun reviewKind(element: JsonElement): RelationshipReviewKind {
        val value = text(element)
        return RelationshipReviewKind.entries.singleOrNull { it.wireName == value }
            ?: throw IllegalArgumentException("Invalid relationship review kind")
    }

    /**
     * Takes a plain string because callers have already handled JSON null through nullableText.
     */
    private fun role(value: String): RelationshipRole =
        RelationshipRole.entries.singleOrNull { it.wireName == value }
            ?: throw IllegalArgumentException("Invalid association role")

    /**
     * Requires an object and then its exact key set. The context text appears in both error
     * messages.
     */
    private fun record(
        element: JsonElement,
        names: Set<String>,
        context: String,
    ): JsonObject = objectValue(element, context).also { exact(it, names, context) }

    /**
     * Compares whole key sets, so both extra and missing keys fail. A key whose value is JSON null
     * still counts as present. For example, {"ends": [], "role": null} fails as an association
     * because role_item_id is absent.
     */
    private fun exact(value: JsonObject, names: Set<String>, context: String) {
        require(value.keySet() == names) { "Invalid $context fields" }
    }

    /**
     * Rejects arrays, primitives and JSON null alike with "Invalid <context> object".
     */
    private fun objectValue(element: JsonElement, context: String): JsonObject {
        require(element.isJsonObject) { "Invalid $context object" }
        return element.asJsonObject
    }

    /**
     * Once exact has passed, this cannot throw for a listed key. It matters for the early "kind"
     * read in review(JsonElement).
     */
    private fun field(value: JsonObject, name: String): JsonElement =
        value[name] ?: throw IllegalArgumentException("Missing relationship field")

    /**
     * Returns the Gson array itself; callers map over it without copying.
     */
    private fun array(element: JsonElement): JsonArray {
        require(element.isJsonArray) { "Invalid relationship list" }
        return element.asJsonArray
    }

    /**
     * Accepts only JSON strings. Numbers and booleans are refused even though Gson's asString
     * would convert them.
     */
    private fun text(element: JsonElement): String {
        require(element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            "Invalid relationship text"
        }
        return element.asString
    }

    /**
     * JSON null becomes Kotlin null. Any other value must be a JSON string.
     */
    private fun nullableText(element: JsonElement): String? =
        if (element.isJsonNull) {
            null
        } else {
            text(element)
        }

    /**
     * Accepts only JSON booleans. The strings "true" and numbers are rejected.
     */
    private fun flag(element: JsonElement): Boolean {
        require(element.isJsonPrimitive && element.asJsonPrimitive.isBoolean) {
            "Invalid relationship flag"
        }
        return element.asBoolean
    }

    /**
     * Reads a string and applies the 32-hex identity rule. The kind text goes into the error
     * message.
     */
    private fun id(element: JsonElement, kind: String): String =
        checkedId(text(element), kind)

    /**
     * JSON null becomes null. Anything else must be a valid identity string.
     */
    private fun nullableId(element: JsonElement, kind: String): String? =
        if (element.isJsonNull) {
            null
        } else {
            id(element, kind)
        }

    /**
     * matches requires the whole string to match. Exactly 32 characters from 0-9 and a-f pass, so
     * uppercase hex, surrounding spaces or an empty string all throw IllegalArgumentException.
     */
    private fun checkedId(value: String, kind: String): String {
        require(value.matches(Regex("[0-9a-f]{32}"))) { "Invalid relationship $kind identity" }
        return value
    }

    /**
     * Reads a string and applies the 64-hex checkpoint-token rule.
     */
    private fun token(element: JsonElement): String =
        checkedToken(text(element))

    /**
     * Same whole-string rule as identities, but with exactly 64 lowercase hex characters.
     */
    private fun checkedToken(value: String): String {
        require(value.matches(Regex("[0-9a-f]{64}"))) {
            "Invalid relationship checkpoint token"
        }
        return value
    }

    /**
     * Encoder counterpart of nullableId(JsonElement, …). It writes JSON null for null and
     * otherwise checks the identity before writing it.
     */
    private fun nullableId(value: String?, kind: String): JsonElement =
        if (value == null) {
            JsonNull.INSTANCE
        } else {
            JsonPrimitive(checkedId(value, kind))
        }

    /**
     * Encoder counterpart of nullableText. The text is written as it is, without validation.
     */
    private fun nullableText(value: String?): JsonElement =
        if (value == null) {
            JsonNull.INSTANCE
        } else {
            JsonPrimitive(value)
        }

    /**
     * JSON null short-circuits to null. Anything else is handed to the decoder, which may throw.
     */
    private fun <T> decodeNullable(element: JsonElement, decode: (JsonElement) -> T): T? =
        if (element.isJsonNull) {
            null
        } else {
            decode(element)
        }

    /**
     * Writes JSON null for a missing value instead of omitting the key, which the exact key checks
     * require.
     */
    private fun <T> nullable(value: T?, encode: (T) -> JsonElement): JsonElement =
        if (value == null) {
            JsonNull.INSTANCE
        } else {
            encode(value)
        }

    /**
     * Keys keep their insertion order. A repeated name replaces the earlier value in the
     * JsonObject.
     */
    private fun objectOf(vararg values: Pair<String, JsonElement>): JsonObject =
        JsonObject().apply { values.forEach { (name, value) -> add(name, value) } }

    /**
     * Encodes the values in iteration order into a new array.
     */
    private fun <T> array(
        values: Iterable<T>,
        encode: (T) -> JsonElement,
    ): JsonArray = JsonArray().apply { values.forEach { add(encode(it)) } }

    /**
     * JSON key names shared by the encoders, the decoders and the key sets in Fields.
     */
    private const val ACTION_ID = "action_id"

    private const val INVENTORY_ID = "inventory_id"

    private const val CHECKPOINT_TOKEN = "checkpoint_token"

    private const val ITEM_ID = "item_id"

    private const val ASSOCIATION_ID = "association_id"

    private const val ASSOCIATION = "association"

    private const val ENDS = "ends"

    private const val ROLE = "role"

    private const val ROLE_ITEM_ID = "role_item_id"

    private const val EXPECTED_ASSOCIATION = "expected_association"

    private const val ASSEMBLY_ID = "assembly_id"

    private const val EXPECTED_PART_OF = "expected_part_of"

    private const val ITEM = "item"

    private const val OTHER = "other"

    private const val RELATION = "relation"

    private const val OWNER_LABEL = "owner_label"

    private const val DESCRIPTION = "description"

    private const val CREATED_ITEM_ID = "created_item_id"

    private const val ITEMS = "items"

    private const val BEFORE_PART_OF = "before_part_of"

    private const val AFTER_PART_OF = "after_part_of"

    private const val BEFORE_ASSOCIATION = "before_association"

    private const val AFTER_ASSOCIATION = "after_association"

    private const val KIND = "kind"

    private const val BODY = "body"

    private const val PAGE = "page"

    private const val TARGET_ID = "target_id"

    private const val REVIEW = "review"

    private const val ATTEMPTED = "attempted"

    private const val ACTION = "action"

    private const val NEW_ITEM = "new_item"

    private const val LOCATION_CHOSEN = "location_chosen"

    /**
     * Holds the draft's edited flag.
     */
    private const val DIRTY = "dirty"

    /**
     * Exact key sets for exact and record. Each set must match what the corresponding encoder
     * writes, or that encoder's round-trip check fails.
     */
    private object Fields {
        /**
         * Keys of an association object, used by both association decoding and encoding.
         */
        val ASSOCIATION = setOf(ENDS, ROLE, ROLE_ITEM_ID)
        /**
         * Keys of a SetPart body.
         */
        val PART_BODY = setOf(ITEM_ID, EXPECTED_PART_OF, ASSEMBLY_ID)
        /**
         * Inside Fields, the bare name ASSOCIATION would refer to the Fields.ASSOCIATION set, so
         * the key constant is qualified.
         */
        val CREATE_ASSOCIATION_BODY = setOf(ASSOCIATION_ID, RelationshipCodec.ASSOCIATION)
        /**
         * Keys of an edit-association body: the association id, the expected association, and the
         * flat new role and role Item.
         */
        val EDIT_ASSOCIATION_BODY = setOf(
            ASSOCIATION_ID,
            EXPECTED_ASSOCIATION,
            ROLE,
            ROLE_ITEM_ID,
        )
        /**
         * Keys of an unlink body.
         */
        val UNLINK_ASSOCIATION_BODY = setOf(ASSOCIATION_ID, EXPECTED_ASSOCIATION)
        /**
         * Keys of a CreateItem body; the Item draft is its only key.
         */
        val CREATE_ITEM_BODY = setOf(ITEM)
        /**
         * Keys of a create-associated-Item body; the key constant is qualified for the same reason
         * as above.
         */
        val CREATE_ASSOCIATED_BODY = setOf(ITEM, ASSOCIATION_ID, RelationshipCodec.ASSOCIATION)
        /**
         * Keys of a Part review: the common review header plus the Item and its two assembly
         * snapshots.
         */
        val PART_REVIEW = setOf(
            INVENTORY_ID,
            ACTION_ID,
            KIND,
            BODY,
            CHECKPOINT_TOKEN,
            ITEM,
            BEFORE_PART_OF,
            AFTER_PART_OF,
        )
        /**
         * Keys of an association review: the common header plus the Items and the two association
         * snapshots.
         */
        val ASSOCIATION_REVIEW = setOf(
            INVENTORY_ID,
            ACTION_ID,
            KIND,
            BODY,
            CHECKPOINT_TOKEN,
            ITEMS,
            BEFORE_ASSOCIATION,
            AFTER_ASSOCIATION,
        )
        /**
         * Keys of a related-Item review. It includes both the assembly and the association
         * snapshot pairs, because either kind of creation may fill one of them.
         */
        val RELATED_ITEM_REVIEW = setOf(
            INVENTORY_ID,
            ACTION_ID,
            KIND,
            BODY,
            CHECKPOINT_TOKEN,
            CREATED_ITEM_ID,
            RELATION,
            ITEM,
            OTHER,
            OWNER_LABEL,
            DESCRIPTION,
            ITEMS,
            BEFORE_PART_OF,
            AFTER_PART_OF,
            BEFORE_ASSOCIATION,
            AFTER_ASSOCIATION,
        )
        /**
         * Every draft key must be present, with nullable members written as JSON null.
         */
        val DRAFT = setOf(
            RELATION,
            PAGE,
            TARGET_ID,
            REVIEW,
            ATTEMPTED,
            ACTION,
            ASSOCIATION_ID,
            ROLE,
            ROLE_ITEM_ID,
            NEW_ITEM,
            LOCATION_CHOSEN,
            DIRTY,
        )
    }
}
