/*
 * Builds correction proposals that show how an item's details could move from its kind in a source
 * setup to a chosen kind in a target setup, and applies chosen detail mappings to draft items.
 * Each public entry point parses its JSON through Setups, ItemInputCodec or readInventory and
 * checks the kind id's shape with id. The proposal paths then go through proposeItem, which
 * matches each detail against the target kind's definitions. Drafts are checked against their
 * source kind before any proposal or mapping, and failures throw Invalid with a short code.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object Correction {
  fun filing(
    state: JsonObject,
    setup: JsonObject,
    choices: JsonArray,
    itemId: String,
  ): CorrectionFilingProjection =
    CorrectionFiling.project(
      state,
      setup,
      choices,
      itemId,
    )

  fun propose(state: JsonObject, itemId: String, setup: JsonObject, kindId: String): CorrectionProposal {
    val projection = readInventory(state)
    val target = Setups.readSetup(setup)
    id(JsonPrimitive(kindId))
    return proposeValidated(projection, ItemId(itemId), target, KindId(kindId))
  }

  fun proposeAll(
    state: JsonObject,
    setup: JsonObject,
    assignments: Map<String, String>,
  ): Map<String, CorrectionProposal> {
    val projection = readInventory(state)
    val target = Setups.readSetup(setup)
    // Every entry is proposed against the same parsed projection and setup, and the first entry
    // that throws aborts the whole call, so a partial map is never returned.
    return assignments.mapValues { (itemId, kindId) ->
      // Rejects a kind id with an invalid shape before proposing.
      id(JsonPrimitive(kindId))
      proposeValidated(projection, ItemId(itemId), target, KindId(kindId))
    }
  }

  private fun proposeValidated(
    projection: Inventory,
    id: ItemId,
    target: Setup,
    kindId: KindId,
  ): CorrectionProposal {
    val item = projection.items[id] ?: throw Invalid("item_missing")
    return proposeItem(
      sourceSetup = projection.catalog.setup,
      itemId = item.recordedId.get(),
      sourceKind = item.kindId,
      details = item.details,
      setup = target,
      kindId = kindId,
    )
  }

  /**
   * When setup is omitted, the target defaults to the source setup, so the draft is proposed
   * against kinds in its own setup.
   */
  fun proposeDraft(
    sourceSetup: JsonObject,
    item: JsonObject,
    kindId: String,
    setup: JsonObject = sourceSetup,
  ): CorrectionProposal {
    val source = readDraft(sourceSetup, item)
    val target = Setups.readSetup(setup)
    id(JsonPrimitive(kindId))
    val draft = source.item
    return proposeItem(
      sourceSetup = source.setup,
      itemId = draft.id,
      sourceKind = draft.kindId,
      details = draft.details,
      setup = target,
      kindId = KindId(kindId),
    )
  }

  fun mapDraft(
    sourceSetup: JsonObject,
    item: JsonObject,
    kindId: String,
    mappings: JsonArray,
    setup: JsonObject = sourceSetup,
  ): JsonObject {
    val source = readDraft(sourceSetup, item)
    val target = Setups.readSetup(setup)
    id(JsonPrimitive(kindId))
    val targetKind =
      target.kinds[KindId(kindId)] ?: throw Invalid("kind_missing")
    // getValue on the source kind cannot miss here because readDraft has already rejected drafts
    // whose kind is absent from the source setup.
    val details =
      mappedDetailRecords(
        originals = source.item.details,
        source = source.setup.kinds.getValue(source.item.kindId),
        target = targetKind,
        mappings = CorrectionInputCodec.detailMappings(mappings),
      )
    val edited =
      ItemInputCodec.withKindAndDetails(
        retainedItem = source.item.retainedItem,
        kindId = KindId(kindId),
        details = details,
      )
    // The edited JSON goes through the editor codec first, and only then are the mapped details
    // checked against the target kind's definitions.
    ItemInputCodec.editor(edited)
    validateDetails(details, targetKind.details)
    return edited
  }

  fun draftDefinitionsMatch(
    sourceSetup: JsonObject,
    item: JsonObject,
    setup: JsonObject,
  ): Boolean {
    val source = Setups.readSetup(sourceSetup)
    val target = Setups.readSetup(setup)
    val draft = ItemInputCodec.draftDefinitionReferences(item)
    // A kind missing from either setup yields false rather than an error.
    val sourceDefinitions = source.kinds[draft.kindId]?.details ?: return false
    val targetDefinitions = target.kinds[draft.kindId]?.details ?: return false
    return draft.references.all { reference ->
      when (reference) {
        DraftDefinitionReferenceInput.Extra -> true
        DraftDefinitionReferenceInput.Unmatched -> false
        // Only a malformed reference throws. Extra references always pass, and unmatched
        // references always fail.
        DraftDefinitionReferenceInput.Malformed -> throw Invalid("input_shape")
        is DraftDefinitionReferenceInput.Standard ->
          sourceDefinitions
            .firstOrNull { definition -> definition.id == reference.id }
            ?.let(targetDefinitions::contains)
            ?: false
      }
    }
  }

  private fun readDraft(setup: JsonObject, item: JsonObject): Draft {
    val sourceSetup = Setups.readSetup(setup)
    val draft = ItemInputCodec.correctionDraft(item)
    val kind = sourceSetup.kinds[draft.kindId] ?: throw Invalid("kind_missing")
    validateDetails(draft.details, kind.details)
    return Draft(setup = sourceSetup, item = draft)
  }

  private data class Draft(val setup: Setup, val item: CorrectionDraftItemInput)

  private fun proposeItem(
    sourceSetup: Setup,
    itemId: ItemId,
    sourceKind: KindId,
    details: List<ItemDetail>,
    setup: Setup,
    kindId: KindId,
  ): CorrectionProposal {
    val target = setup.kinds[kindId] ?: throw Invalid("kind_missing")
    /**
     * associateBy keeps the last definition when ids repeat.
     */
    val sourceCurrent = sourceSetup.kinds.getValue(sourceKind).details.associateBy { it.id }
    val rows =
      details.map { detail ->
        val current = detail.definitionId?.let(sourceCurrent::getValue)
        // Details with no definition id take their label from the Extra origin and their choices
        // from the detail itself.
        val label = current?.label ?: (detail.origin as DetailOrigin.Extra).label
        val labels =
          if (current == null) detail.choices else (current.control as? DefinitionControl.Choice)?.options
        val value = detail.value
        val quantityValue = detailQuantity(value, current)
        // Target definitions that can hold this detail's value.
        val candidates =
          target.details.mapNotNull { candidate ->
            if (candidate.retired) return@mapNotNull null
            if (candidate.control.wireName != value.controlName) return@mapNotNull null
            if (
              value is DetailValue.Number &&
              (candidate.control as DefinitionControl.Number).quantity?.wireName != quantityValue
            ) {
              return@mapNotNull null
            }
            val choices = (candidate.control as? DefinitionControl.Choice)?.options.orEmpty()
            // With a value choiceId "c2" and options [c1], the choice is absent, so requiresChoice
            // is true. An empty options list also makes requiresChoice true, because none holds on
            // an empty list.
            val requiresChoice =
              value is DetailValue.Choice &&
                choices.none { it.id == value.choiceId }
            // A candidate is dropped when the value's choice is missing and no option is active.
            // An empty list also counts here, since all holds on an empty list. A null retired
            // flag counts as active.
            if (requiresChoice && choices.all { it.retired == true }) return@mapNotNull null
            CorrectionDefinitionCandidate(
              definition = candidate,
              sameIdentity = detail.definitionId?.let { candidate.id == it } == true,
              sameLabel = DetailLabels.normalized(label) == DetailLabels.normalized(candidate.label),
              requiresChoice = requiresChoice,
            )
          }
        // A default mapping is only suggested for the same definition id when it needs no new
        // choice. Otherwise the default target id is null. Candidates keep the order of the target
        // kind's definitions.
        val automatic =
          candidates.firstOrNull { it.sameIdentity && !it.requiresChoice }
        CorrectionProposalRow(
          source = detail.correctionSource(),
          label = label,
          display = readableDetail(value, labels) + if (retiredChoice(value, labels)) " (retired)" else "",
          quantity = quantityValue,
          choices = labels.orEmpty(),
          defaultMapping = CorrectionDefaultMapping(detail.id.value, automatic?.definition?.id?.value),
          candidates = candidates,
        )
      }
    return CorrectionProposal(
      itemId = itemId.value,
      kindId = kindId.value,
      rows = rows,
    )
  }
}
