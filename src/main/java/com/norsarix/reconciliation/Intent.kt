package com.norsarix.reconciliation

/**
 * A reviewed change to be applied during reconciliation.
 */
sealed interface Intent {

    /** An intent that creates [item]. */
    sealed interface Creation : Intent {
        /**
         * Both creation intents expose the new item here, so a caller can read it from any
         * Creation without matching CreateItem and CreateAssociated separately.
         */
        val item: Item
    }

    /**
     * Creates the item alone; CreateAssociated is the creation that also links an association.
     */
    data class CreateItem(override val item: Item) : Creation

    /**
     * Applies [changes] to [itemId]. Unlike the association and setup intents, this carries no
     * reviewed expected value.
     */
    data class EditItem(
        val itemId: ItemId,
        val changes: ItemChanges,
    ) : Intent

    /** Deletes [itemId]; [targets] lists the items the deletion covers. */
    data class DeleteItem(
        val itemId: ItemId,
        val targets: List<ItemId>,
    ) : Intent

    // ── catalog management ────────────────────────────────────────────────────────────────────────────────────────

    data class Catalog(val change: CatalogChange) : Intent

    /** Creates [association] under [associationId]. */
    data class CreateAssociation(
        val associationId: AssociationId,
        val association: Association,
    ) : Intent

    /** Unlinks the association [associationId], reviewed as [expected]. */
    data class UnlinkAssociation(
        val associationId: AssociationId,
        val expected: Association,
    ) : Intent

    /** Changes the [role] of the association [associationId], reviewed as [expected]. */
    data class EditAssociation(
        val associationId: AssociationId,
        val expected: Association,
        val role: FieldRead<AssociationRole?>,
    ) : Intent

    // ── part hierarchy + atomic creation ──────────────────────────────────────────────────────────────────────────

    /** Sets (or clears, with `null`) the assembly [itemId] belongs to; [expected] is the reviewed current one. */
    data class SetPart(
        val itemId: ItemId,
        val expected: ItemId?,
        val assemblyId: ItemId?,
    ) : Intent

    /** Moves [itemIds] under [destination], or to the root when `destination == null`. */
    data class MoveItems(
        val itemIds: List<ItemId>,
        val destination: ItemId?,
    ) : Intent

    /** Creates [item] together with [association] under [associationId]. */
    data class CreateAssociated(
        override val item: Item,
        val associationId: AssociationId,
        val association: Association,
    ) : Creation

    /**
     * Groups the two setup replacements so a `when` can handle both through one branch.
     * CorrectItem also holds an expected setup but is not part of this group.
     */
    sealed interface SetupChange : Intent {
        /**
         * The setup as it stood when the change was reviewed.
         */
        val expected: Setup
        /**
         * The setup that takes the place of [expected].
         */
        val replacement: Setup
    }

    /** Replaces the reviewed [expected] setup with [replacement]. */
    data class ConfigureSetup(
        override val expected: Setup,
        override val replacement: Setup,
    ) : SetupChange

    /** Replaces the reviewed [expected] setup with [replacement], applying [repairs] to affected items. */
    data class ReplaceSetup(
        override val expected: Setup,
        override val replacement: Setup,
        val repairs: List<ItemRepair>,
    ) : SetupChange

    /** Applies [repairs] to [itemId] against the reviewed [expected] setup. */
    data class CorrectItem(
        val itemId: ItemId,
        val expected: Setup,
        val repairs: List<ItemRepair>,
    ) : Intent

    /** Promotes [sourceDetail] of [sourceItem] into [definition] for [kindId], using [mappings]. */
    data class PromoteDetail(
        val kindId: KindId,
        val sourceItem: ItemId,
        val sourceDetail: DetailId,
        val definition: DetailDefinition,
        val mappings: List<PromotionMapping>,
    ) : Intent

    /**
     * Renames [choiceId] of the definition [definitionId] to [label]. No reviewed expected value
     * is carried.
     */
    data class RenameChoice(
        val definitionId: DefinitionId,
        val choiceId: ChoiceId,
        val label: String,
    ) : Intent

    /** Retires [choiceId] of the definition [definitionId]. */
    data class RetireChoice(
        val definitionId: DefinitionId,
        val choiceId: ChoiceId,
    ) : Intent

    /** Retires the definition [definitionId], reviewed as [expected], with [values] mapping its existing values. */
    data class RetireDetail(
        val definitionId: DefinitionId,
        val expected: DetailDefinition,
        val values: List<RetirementMapping>,
    ) : Intent

    /** Cancels the operation [operationId]. */
    data class CancelAction(
        val operationId: OperationId,
    ) : Intent
}
