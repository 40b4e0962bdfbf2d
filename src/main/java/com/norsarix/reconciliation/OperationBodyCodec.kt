/*
 * Turns the JSON body of one reconciliation operation into a typed Intent, choosing a parser from
 * the operation's SupportedOperationKind. Each parser first passes the body and its member names
 * to record, so a shape failure reports intent_fields before any member is read. It then reads
 * members with required and converts each one to an id, text or nested value, using the other
 * input codecs for items, associations and setups. The intermediate *Body values are built and
 * then unpacked into the returned Intent. Only the DeleteItem and CancelAction parsers receive the
 * operation's requires list.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal object OperationBodyCodec {
    /**
     * The when has no else branch, so the compiler makes it cover every SupportedOperationKind,
     * and a new kind needs a branch here before this compiles. ReplaceSetup and CorrectItem hand
     * the whole body to CorrectionInputCodec, so record is not applied to those two here. The
     * requires list is ignored by every kind except DeleteItem and CancelAction.
     */
    fun decode(
        kind: SupportedOperationKind,
        body: JsonElement,
        requires: List<OperationId>,
    ): Intent = when (kind) {
        SupportedOperationKind.RenameInventory -> renameInventory(body)
        SupportedOperationKind.CreateOwner -> createOwner(body)
        SupportedOperationKind.RenameOwner -> renameOwner(body)
        SupportedOperationKind.LinkOwner -> linkOwner(body)
        SupportedOperationKind.DefaultOwner -> defaultOwner(body)
        SupportedOperationKind.DeleteOwner -> deleteOwner(body)
        SupportedOperationKind.CreateItem -> createItem(body)
        SupportedOperationKind.CreateAssociatedItem -> createAssociated(body)
        SupportedOperationKind.EditItem -> editItem(body)
        SupportedOperationKind.MoveItems -> moveItems(body)
        SupportedOperationKind.DeleteItem -> deleteItem(body, requires)
        SupportedOperationKind.CancelAction -> cancelAction(body, requires)
        SupportedOperationKind.SetPart -> setPart(body)
        SupportedOperationKind.CreateAssociation -> createAssociation(body)
        SupportedOperationKind.EditAssociation -> editAssociation(body)
        SupportedOperationKind.UnlinkAssociation -> unlinkAssociation(body)
        SupportedOperationKind.PromoteDetail -> promoteDetail(body)
        SupportedOperationKind.RetireDetail -> retireDetail(body)
        SupportedOperationKind.RenameDetailChoice -> renameChoice(body)
        SupportedOperationKind.RetireDetailChoice -> retireChoice(body)
        SupportedOperationKind.ConfigureSetup -> configureSetup(body)
        SupportedOperationKind.ReplaceSetup -> CorrectionInputCodec.replacement(body)
        SupportedOperationKind.CorrectItem -> CorrectionInputCodec.item(body)
    }

    private fun renameInventory(value: JsonElement): Intent.Catalog {
        val body = record(value, NAME)
        val input = CatalogChange.RenameInventory(
            body.required(NAME).text(),
        )
        return Intent.Catalog(input)
    }

    private fun createOwner(value: JsonElement): Intent.Catalog {
        val input = ownerName(value)
        return Intent.Catalog(CatalogChange.CreateOwner(input.ownerId, input.name))
    }

    private fun renameOwner(value: JsonElement): Intent.Catalog {
        val input = ownerName(value)
        return Intent.Catalog(CatalogChange.RenameOwner(input.ownerId, input.name))
    }

    /**
     * Shared by createOwner and renameOwner, so both take the same two members, owner_id and name,
     * and fail the same way.
     */
    private fun ownerName(value: JsonElement): OwnerNameBody {
        val body = record(value, OWNER_ID, NAME)
        return OwnerNameBody(
            ownerId = OwnerId(body.required(OWNER_ID).id()),
            name = body.required(NAME).text(),
        )
    }

    private fun linkOwner(value: JsonElement): Intent.Catalog {
        val body = record(value, OWNER_ID, PERSON_ID)
        val input = LinkOwnerBody(
            ownerId = OwnerId(body.required(OWNER_ID).id()),
            personId = PersonId(body.required(PERSON_ID).id()),
        )
        return Intent.Catalog(CatalogChange.LinkOwner(input.ownerId, input.personId))
    }

    private fun defaultOwner(value: JsonElement): Intent.Catalog {
        val input = owner(value)
        return Intent.Catalog(CatalogChange.DefaultOwner(input.ownerId))
    }

    private fun deleteOwner(value: JsonElement): Intent.Catalog {
        val input = owner(value)
        return Intent.Catalog(CatalogChange.DeleteOwner(input.ownerId))
    }

    /**
     * Shared by defaultOwner and deleteOwner, which both take owner_id as their only member.
     */
    private fun owner(value: JsonElement): OwnerBody {
        val body = record(value, OWNER_ID)
        return OwnerBody(
            ownerId = OwnerId(body.required(OWNER_ID).id()),
        )
    }

    private fun createItem(value: JsonElement): Intent.CreateItem {
        val body = record(value, ITEM)
        val input = CreateItemBody(
            item = body.required(ITEM).createdItem(),
        )
        return Intent.CreateItem(input.item)
    }

    private fun createAssociated(value: JsonElement): Intent.CreateAssociated {
        // The association id and payload are parsed before the item, so a bad association fails
        // before createdItem's checks run.
        val body = record(value, ITEM, ASSOCIATION_ID, ASSOCIATION)
        val associationId = AssociationId(body.required(ASSOCIATION_ID).id())
        val association = AssociationInputCodec.operation(body.required(ASSOCIATION))
        val input = CreateAssociatedBody(
            item = body.required(ITEM).createdItem(),
            associationId = associationId,
            association = association,
        )
        return Intent.CreateAssociated(input.item, input.associationId, input.association)
    }

    private fun JsonElement.createdItem(): Item {
        val item = ItemInputCodec.complete(this)
        item.stableId.required()
        item.kindId.required()
        item.fileIn.requireCreatedReference()
        item.partOf.required()
        return item.toDomain()
    }

    private fun editItem(value: JsonElement): Intent.EditItem {
        val body = record(value, ITEM_ID, CHANGES)
        val input = EditItemBody(
            itemId = ItemId(body.required(ITEM_ID).id()),
            changes = ItemInputCodec.editor(body.required(CHANGES)).toChanges(),
        )
        return Intent.EditItem(input.itemId, input.changes)
    }

    /**
     * Checks, under code move_selection, that item_ids is a JSON array before asJsonArray is
     * called. An empty array passes this check. The destination member must be present, but it may
     * be JSON null, which becomes a null destination.
     */
    private fun moveItems(value: JsonElement): Intent.MoveItems {
        val body = record(value, ITEM_IDS, DESTINATION)
        val selected = body.required(ITEM_IDS)
        requireWire(selected.isJsonArray, "move_selection")
        val input = MoveItemsBody(
            itemIds = selected.asJsonArray.map { ItemId(it.id()) },
            destination = body.required(DESTINATION).optionalId(::ItemId),
        )
        return Intent.MoveItems(input.itemIds, input.destination)
    }

    /**
     * Takes the requires list so that a delete with prerequisites can be rejected together with
     * the target checks.
     */
    private fun deleteItem(value: JsonElement, requires: List<OperationId>): Intent.DeleteItem {
        val body = record(value, ITEM_ID, TARGET_IDS)
        val itemId = ItemId(body.required(ITEM_ID).id())
        val targets = body.required(TARGET_IDS)
        requireWire(targets.isJsonArray, "delete_targets")
        val targetIds = targets.asJsonArray.map { ItemId(it.id()) }
        // Checks, under code delete_targets, that the targets are non-empty, have no duplicates,
        // include item_id and come with no requires. For example, item_id a with targets [a, b]
        // passes, [b] fails, and [a, a] fails because its 2 entries collapse to a set of 1.
        // Duplicate detection relies on ItemId equality.
        requireWire(
            targetIds.isNotEmpty() &&
                targetIds.size == targetIds.toSet().size &&
                itemId in targetIds &&
                requires.isEmpty(),
            "delete_targets",
        )
        val input = DeleteItemBody(itemId, targetIds)
        return Intent.DeleteItem(input.itemId, input.targetIds)
    }

    private fun cancelAction(value: JsonElement, requires: List<OperationId>): Intent.CancelAction {
        // The body is parsed before the requires check, so a malformed body reports its own error
        // instead of terminal_requires.
        val body = record(value, OPERATION_ID)
        val input = CancelActionBody(OperationId(body.required(OPERATION_ID).id()))
        requireWire(requires.isEmpty(), "terminal_requires")
        return Intent.CancelAction(input.operationId)
    }

    /**
     * expected_part_of and assembly_id must both be present, but each may be JSON null, which
     * optionalId turns into a null ItemId.
     */
    private fun setPart(value: JsonElement): Intent.SetPart {
        val body = record(value, ITEM_ID, EXPECTED_PART_OF, ASSEMBLY_ID)
        val input = SetPartBody(
            itemId = ItemId(body.required(ITEM_ID).id()),
            expected = body.required(EXPECTED_PART_OF).optionalId(::ItemId),
            assemblyId = body.required(ASSEMBLY_ID).optionalId(::ItemId),
        )
        return Intent.SetPart(input.itemId, input.expected, input.assemblyId)
    }

    private fun createAssociation(value: JsonElement): Intent.CreateAssociation {
        val body = record(value, ASSOCIATION_ID, ASSOCIATION)
        val input = CreateAssociationBody(
            associationId = AssociationId(body.required(ASSOCIATION_ID).id()),
            association = AssociationInputCodec.operation(body.required(ASSOCIATION)),
        )
        return Intent.CreateAssociation(input.associationId, input.association)
    }

    /**
     * The expected association is decoded with the same AssociationInputCodec.operation used for
     * creation, and the role is built from the role and role_item_id members.
     */
    private fun editAssociation(value: JsonElement): Intent.EditAssociation {
        val body = record(
            value,
            ASSOCIATION_ID,
            EXPECTED_ASSOCIATION,
            ROLE,
            ROLE_ITEM_ID,
        )
        val associationId = AssociationId(body.required(ASSOCIATION_ID).id())
        val expected = AssociationInputCodec.operation(body.required(EXPECTED_ASSOCIATION))
        val input = EditAssociationBody(
            associationId = associationId,
            expected = expected,
            role = AssociationInputCodec.operationRole(
                body.required(ROLE),
                body.required(ROLE_ITEM_ID),
            ),
        )
        return Intent.EditAssociation(input.associationId, input.expected, input.role)
    }

    private fun unlinkAssociation(value: JsonElement): Intent.UnlinkAssociation {
        val body = record(value, ASSOCIATION_ID, EXPECTED_ASSOCIATION)
        val input = UnlinkAssociationBody(
            associationId = AssociationId(body.required(ASSOCIATION_ID).id()),
            expected = AssociationInputCodec.operation(body.required(EXPECTED_ASSOCIATION)),
        )
        return Intent.UnlinkAssociation(input.associationId, input.expected)
    }

    /**
     * The definition goes through admittedReviewedDefinition before any mapping is read, so a bad
     * definition fails before the mappings.
     */
    private fun promoteDetail(value: JsonElement): Intent.PromoteDetail {
        val body = record(
            value,
            KIND_ID,
            SOURCE_ITEM_ID,
            SOURCE_DETAIL_ID,
            DEFINITION,
            MAPPINGS,
        )
        val kindId = KindId(body.required(KIND_ID).id())
        val sourceItemId = ItemId(body.required(SOURCE_ITEM_ID).id())
        val sourceDetailId = DetailId(body.required(SOURCE_DETAIL_ID).id())
        val definition = admittedReviewedDefinition(body.required(DEFINITION))
        val rawMappings = body.required(MAPPINGS)
        // Checks, under code detail_review_shape, that mappings is an array. The elements are
        // checked with that same code instead of intent_fields, so an error inside a mapping can
        // be told apart from an error in the top-level body. An empty mappings array passes this
        // check.
        requireWire(rawMappings.isJsonArray, "detail_review_shape")
        val mappings = rawMappings.asJsonArray.map { raw ->
            val mapping = raw.recordWithCode(
                "detail_review_shape",
                ITEM_ID,
                DETAIL_ID,
                EXPECTED,
                CHOICE_ID,
            )
            // choice_id may be JSON null, and expected is decoded as a detail by
            // ItemInputCodec.detail.
            PromotionMapping(
                itemId = ItemId(mapping.required(ITEM_ID).id()),
                detailId = DetailId(mapping.required(DETAIL_ID).id()),
                choiceId = mapping.required(CHOICE_ID).optionalId(::ChoiceId),
                expected = ItemInputCodec.detail(mapping.required(EXPECTED)),
            )
        }
        val input = PromoteDetailBody(
            kindId = kindId,
            sourceItemId = sourceItemId,
            sourceDetailId = sourceDetailId,
            definition = definition,
            mappings = mappings,
        )
        return Intent.PromoteDetail(
            kindId = input.kindId,
            sourceItem = input.sourceItemId,
            sourceDetail = input.sourceDetailId,
            definition = input.definition,
            mappings = input.mappings,
        )
    }

    /**
     * Follows the same pattern as promoteDetail: the definition is admitted first, then each entry
     * of the values array is checked under detail_review_shape.
     */
    private fun retireDetail(value: JsonElement): Intent.RetireDetail {
        val body = record(value, DEFINITION_ID, EXPECTED_DEFINITION, VALUES)
        val definitionId = DefinitionId(body.required(DEFINITION_ID).id())
        val expected = admittedReviewedDefinition(body.required(EXPECTED_DEFINITION))
        val rawValues = body.required(VALUES)
        requireWire(rawValues.isJsonArray, "detail_review_shape")
        val values = rawValues.asJsonArray.map { raw ->
            val mapping = raw.recordWithCode(
                "detail_review_shape",
                ITEM_ID,
                DETAIL_ID,
                EXPECTED_VALUE,
                EXTRA_ID,
            )
            // extra_id may be JSON null, and a non-null extra_id becomes a DetailId. Each expected
            // value is decoded with ItemInputCodec.detailValue rather than detail.
            RetirementMapping(
                itemId = ItemId(mapping.required(ITEM_ID).id()),
                detailId = DetailId(mapping.required(DETAIL_ID).id()),
                extraId = mapping.required(EXTRA_ID).optionalId(::DetailId),
                expected = ItemInputCodec.detailValue(mapping.required(EXPECTED_VALUE)),
            )
        }
        val input = RetireDetailBody(definitionId, expected, values)
        return Intent.RetireDetail(input.definitionId, input.expected, input.values)
    }

    private fun renameChoice(value: JsonElement): Intent.RenameChoice {
        val body = record(value, DEFINITION_ID, CHOICE_ID, LABEL)
        val input = RenameChoiceBody(
            definitionId = DefinitionId(body.required(DEFINITION_ID).id()),
            choiceId = ChoiceId(body.required(CHOICE_ID).id()),
            label = body.required(LABEL).text(),
        )
        return Intent.RenameChoice(input.definitionId, input.choiceId, input.label)
    }

    private fun retireChoice(value: JsonElement): Intent.RetireChoice {
        val body = record(value, DEFINITION_ID, CHOICE_ID)
        val input = RetireChoiceBody(
            definitionId = DefinitionId(body.required(DEFINITION_ID).id()),
            choiceId = ChoiceId(body.required(CHOICE_ID).id()),
        )
        return Intent.RetireChoice(input.definitionId, input.choiceId)
    }

    /**
     * Both setups are read with obj() and Setups.readSetup. The expected setup is read first, so
     * its error wins when both setups are malformed.
     */
    private fun configureSetup(value: JsonElement): Intent.ConfigureSetup {
        val body = record(value, EXPECTED_SETUP, SETUP)
        val input = SetupChangeBody(
            expected = Setups.readSetup(body.required(EXPECTED_SETUP).obj()),
            replacement = Setups.readSetup(body.required(SETUP).obj()),
        )
        return Intent.ConfigureSetup(input.expected, input.replacement)
    }

    /**
     * A member that is present but JSON null yields null. A member that is missing never gets
     * here, because required throws first. Any other value is passed through id() and then
     * construct, so a non-null value that id() rejects still fails.
     */
    private inline fun <T : Any> JsonElement.optionalId(construct: (String) -> T): T? =
        if (isJsonNull) null else construct(id())

    /**
     * Every top-level body is checked under code intent_fields, and nested records call
     * recordWithCode directly with their own code.
     */
    private fun record(value: JsonElement, vararg members: String): JsonObject =
        value.recordWithCode("intent_fields", *members)

    /**
     * The member list and code go to exact before asJsonObject. The cast therefore runs only after
     * that check returns.
     */
    private fun JsonElement.recordWithCode(code: String, vararg members: String): JsonObject {
        exact(*members, code = code)
        return asJsonObject
    }

    /**
     * Gson's get returns null only for a missing member; a JSON null comes back as JsonNull. So
     * this throws Invalid with code input_shape only for a missing member, and it leaves JSON
     * nulls to optionalId or to the converter that follows.
     */
    private fun JsonObject.required(member: String): JsonElement =
        get(member) ?: throw Invalid("input_shape")

    /**
     * These are the JSON member names for every operation body. The same names are passed to
     * record, recordWithCode and required, so renaming one changes the accepted wire format for
     * every operation that uses it.
     */
    private const val ASSEMBLY_ID = "assembly_id"
    private const val ASSOCIATION = "association"
    private const val ASSOCIATION_ID = "association_id"
    private const val CHANGES = "changes"
    private const val CHOICE_ID = "choice_id"
    private const val DEFINITION = "definition"
    private const val DEFINITION_ID = "definition_id"
    private const val DESTINATION = "destination"
    private const val DETAIL_ID = "detail_id"
    private const val EXPECTED = "expected"
    private const val EXPECTED_ASSOCIATION = "expected_association"
    private const val EXPECTED_DEFINITION = "expected_definition"
    private const val EXPECTED_PART_OF = "expected_part_of"
    private const val EXPECTED_SETUP = "expected_setup"
    private const val EXPECTED_VALUE = "expected_value"
    private const val EXTRA_ID = "extra_id"
    private const val ITEM = "item"
    private const val ITEM_ID = "item_id"
    private const val ITEM_IDS = "item_ids"
    private const val KIND_ID = "kind_id"
    private const val LABEL = "label"
    private const val MAPPINGS = "mappings"
    private const val NAME = "name"
    private const val OPERATION_ID = "operation_id"
    private const val OWNER_ID = "owner_id"
    private const val PERSON_ID = "person_id"
    private const val ROLE = "role"
    private const val ROLE_ITEM_ID = "role_item_id"
    private const val SETUP = "setup"
    private const val SOURCE_DETAIL_ID = "source_detail_id"
    private const val SOURCE_ITEM_ID = "source_item_id"
    private const val TARGET_IDS = "target_ids"
    private const val VALUES = "values"
}
