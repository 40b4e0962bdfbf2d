/*
 * Turns stored inventory state, given as a snapshot or as JSON, into display rows for an item's
 * details, and finds matching extra details on other items. Each public entry point first builds
 * an Inventory, then passes it to projectItem, which walks the item kind's definitions and then
 * the item's extra details, building every row through projectedRow. Drafts take a separate path:
 * the draft is read, projected, encoded and then admitted by DetailProjectionCodec. Item maps are
 * sorted by id, so the output order does not depend on map order.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject

object Details {
    fun draft(setup: Setup, item: DetailDraftItem): List<DetailReadRow> = projectDraft(readDetailDraft(setup, item))

    fun draft(setup: JsonObject, item: JsonObject): List<DetailReadRow> = projectDraft(readDetailDraft(setup, item))

    fun project(snapshot: InventorySnapshot, itemId: String): List<ProjectedDetailRow> =
        project(InventorySnapshotCodec.inventory(snapshot), itemId)

    /**
     * Each row is encoded once. If the codec rejects it with Invalid, the row is kept as an opaque
     * row with its encoded form and display text, so one rejected row does not fail the whole
     * list.
     */
    private fun projectDraft(draft: DetailDraft): List<DetailReadRow> = draft.project().map { row ->
        val encoded = encodeDraftDetailRow(row)
        try {
            DetailProjectionCodec.admit(encoded)
        } catch (_: Invalid) {
            OpaqueDraftDetailRow(encoded, row.display)
        }
    }

    fun project(state: com.google.gson.JsonObject, itemId: String): List<ProjectedDetailRow> =
        projectItem(readInventory(state), ItemId(itemId))

    fun projectAll(state: com.google.gson.JsonObject): Map<String, List<ProjectedDetailRow>> {
        val inventory = readInventory(state)
        // associate keeps insertion order, so the map iterates in sorted item-id order.
        return inventory.items.keys.sortedBy { it.value }.associate { item -> item.value to projectItem(inventory, item) }
    }

    fun projectAll(snapshot: InventorySnapshot): Map<String, List<ProjectedDetailRow>> =
        snapshot.items.keys.sorted().associateWith { project(snapshot, it) }

    private fun projectItem(inventory: Inventory, itemId: ItemId): List<ProjectedDetailRow> {
        // An unknown id fails with "item_missing". getValue on the next-but-one line throws if the
        // item's kind is absent from setup.
        val item = inventory.items[itemId] ?: throw Invalid("item_missing")
        val setup = inventory.catalog.setup
        val kind = setup.kinds.getValue(item.kindId)
        val rows = mutableListOf<ProjectedDetailRow>()
        // A retired definition gives no row. Any other definition gives a row even when the item
        // holds no matching detail, and that row shows "Not set". Only Number controls get
        // Present, which may wrap null when metadata has no unit for that id.
        kind.details.filterNot { it.retired }.forEach { definition ->
            val detail = item.details.firstOrNull { it.definitionId == definition.id }
            rows += projectedRow(
                definition = definition,
                detail = detail,
                initialUnit = when (definition.control) {
                    is DefinitionControl.Number -> ProjectedInitialUnit.Present(setup.metadata.initialUnits[definition.id])
                    else -> ProjectedInitialUnit.Absent
                },
            )
        }
        // Extra details follow the definition rows, in the item's own order.
        item.details.filter { it.origin is DetailOrigin.Extra }.forEach { detail ->
            rows += projectedRow(definition = null, detail = detail)
        }
        return rows
    }

    private fun projectedRow(
        definition: DetailDefinition?,
        detail: ItemDetail?,
        initialUnit: ProjectedInitialUnit = ProjectedInitialUnit.Absent,
    ): ProjectedDetailRow {
        val value = detail?.value
        // A row without a definition takes its choices from the detail itself.
        val options = if (definition == null) detail?.choices else (definition.control as? DefinitionControl.Choice)?.options
        val retired = retiredChoice(value, options)
        // For example, a value on a retired choice shows its readable text plus " (retired)".
        val display = value?.let { readableDetail(it, options) + if (retired) " (retired)" else "" } ?: "Not set"
        // A definition decides the quantity even when it yields null. Only definition-less rows
        // derive it from the value.
        val quantity = when {
            definition != null -> (definition.control as? DefinitionControl.Number)?.quantity?.wireName
            value != null -> detailQuantity(value, null)
            else -> null
        }

        return ProjectedDetailRow(
            detailId = detail?.id?.value,
            definitionId = definition?.id?.value,
            label = definition?.label ?: (checkNotNull(detail).origin as DetailOrigin.Extra).label,
            control = ProjectedDetailControl.entries.single {
                it.wireName == (definition?.control?.wireName ?: checkNotNull(value).controlName)
            },
            recommended = definition?.recommended ?: false,
            quantity = quantity,
            choices = options ?: emptyList(),
            value = value?.projected(),
            display = display,
            retiredChoice = retired,
            initialUnit = initialUnit,
        )
    }

    fun promotionCandidates(snapshot: InventorySnapshot, itemId: String, detailId: String): List<DetailPromotionCandidate> =
        promotionCandidates(InventorySnapshotCodec.inventory(snapshot), itemId, detailId)

    fun promotionCandidates(state: com.google.gson.JsonObject, itemId: String, detailId: String): List<DetailPromotionCandidate> {
        val inventory = readInventory(state)
        val sourceId = ItemId(itemId)
        val source = inventory.items[sourceId] ?: throw Invalid("item_missing")
        val detail = source.details.firstOrNull { it.id == DetailId(detailId) && it.origin is DetailOrigin.Extra }
            ?: throw Invalid("detail_missing")
        val label = DetailLabels.normalized((detail.origin as DetailOrigin.Extra).label)
        val candidates = mutableListOf<DetailPromotionCandidate>()
        // Candidates are taken from other items of the same kind, in item-id order, and the labels
        // are compared after normalization.
        inventory.items.entries.sortedBy { it.key.value }.forEach { (candidateId, item) ->
            if (candidateId != sourceId && item.kindId == source.kindId) {
                item.details.forEach { candidateDetail ->
                    val origin = candidateDetail.origin
                    if (origin is DetailOrigin.Extra && DetailLabels.normalized(origin.label) == label) {
                        candidates += DetailPromotionCandidate(
                            itemId = candidateId.value,
                            row = projectedRow(null, candidateDetail),
                        )
                    }
                }
            }
        }
        return candidates
    }

}
