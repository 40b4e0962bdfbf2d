package com.norsarix.reconciliation

/**
 * Collects every definition with this id across all kinds. An empty list means the id is unused,
 * and several entries mean the id appears under more than one kind.
 */
private fun Inventory.definitions(id: DefinitionId) =
    catalog.setup.kinds.values.flatMap(Kind::details).filter { it.id == id }

/**
 * Rebuilds the catalog without mutating it, applying change to each definition with this id in
 * every kind and leaving all other definitions as they are.
 */
private fun Inventory.changeDefinitions(id: DefinitionId, change: (DetailDefinition) -> DetailDefinition) {
    catalog = catalog.copy(setup = catalog.setup.copy(kinds = catalog.setup.kinds.mapValues { (_, kind) ->
        kind.copy(details = kind.details.map { if (it.id == id) change(it) else it })
    }))
}

fun Inventory.promote(intent: Intent.PromoteDetail) {
    val kind = catalog.setup.kinds[intent.kindId] ?: throw Invalid("kind_missing")
    val definition = intent.definition
    // The id must be unused in every kind, not only this one, and a definition cannot be promoted
    // already retired.
    requireWire(!definition.retired && definitions(definition.id).isEmpty(), "definition_identity_reused")
    val source = items[intent.sourceItem]
    requireWire(source != null && source.kindId == intent.kindId, "detail_review_changed")
    // The source must still be an extra detail whose value the new control accepts and whose
    // normalized label equals the definition's normalized label.
    val sourceDetail = source!!.details.firstOrNull {
        it.id == intent.sourceDetail && it.origin is DetailOrigin.Extra
    }
    val sourceOrigin = sourceDetail?.origin as? DetailOrigin.Extra
    requireWire(
        sourceDetail != null &&
            sourceOrigin != null &&
            definition.control.accepts(sourceDetail.value) &&
            DetailLabels.normalized(sourceOrigin.label) == DetailLabels.normalized(definition.label),
        "detail_review_changed",
    )
    val sourceLabel = DetailLabels.normalized(sourceOrigin!!.label)
    // The source detail must itself be among the mappings, so promotion always converts at least
    // the source.
    requireWire(intent.mappings.any { it.itemId == intent.sourceItem && it.detailId == intent.sourceDetail }, "detail_source_required")
    // targets.add returns false for a repeated item id, so each item may appear in only one
    // mapping.
    val targets = mutableSetOf<ItemId>()
    intent.mappings.forEach { mapping ->
        val item = items[mapping.itemId]
        requireWire(
            item != null && item.kindId == intent.kindId && targets.add(mapping.itemId),
            "detail_review_changed",
        )
        val current = item!!.details.firstOrNull { it.id == mapping.detailId }
        val currentOrigin = current?.origin as? DetailOrigin.Extra
        // Comparing with mapping.expected rejects details that changed after review, and each
        // label must normalize to the source's label.
        requireWire(
            current != null &&
                current == mapping.expected &&
                currentOrigin != null &&
                DetailLabels.normalized(currentOrigin.label) == sourceLabel,
            "detail_review_changed",
        )
        // For a choice, a non-null mapping.choiceId selects another option of the new control,
        // otherwise the current choice is kept. Example: current A with null choiceId keeps A even
        // if A is retired, while choiceId B with B retired is rejected.
        val value = when (val value = current!!.value) {
            is DetailValue.Choice -> {
                val choiceId = mapping.choiceId ?: value.choiceId
                val control = definition.control as? DefinitionControl.Choice ?: throw Invalid("choice_missing")
                val option = control.options.firstOrNull { it.id == choiceId } ?: throw Invalid("choice_missing")
                // A retired choice may only be kept, not newly selected.
                requireWire(option.retired != true || choiceId == value.choiceId, "choice_retired")
                DetailValue.Choice(choiceId)
            }
            else -> {
                // Non-choice values cannot take a choice remapping and are copied unchanged.
                requireWire(mapping.choiceId == null, "detail_mapping_incompatible")
                value
            }
        }
        // The detail keeps its id but becomes a standard detail linked to the new definition.
        items[mapping.itemId] = item.copy(details = item.details.map {
            if (it.id == current.id) ItemDetail(it.id, DetailOrigin.Standard(definition.id), value, null, emptyMap()) else it
        })
    }
    // The definition is added to this kind only, after the mapped item details have been
    // rewritten.
    catalog = catalog.copy(setup = catalog.setup.copy(kinds = catalog.setup.kinds +
        (intent.kindId to kind.copy(details = kind.details + definition))))
}

fun Inventory.retire(intent: Intent.RetireDetail) {
    val versions = definitions(intent.definitionId)
    // Every copy of the definition must equal the reviewed one and not be retired yet.
    requireWire(versions.isNotEmpty() && versions.all { it == intent.expected && !it.retired }, "detail_review_changed")
    val current = items.flatMap { (itemId, item) ->
        item.details.filter { it.definitionId == intent.definitionId }.map { itemId to it.id }
    }.toSet()
    val submitted = intent.values.map { it.itemId to it.detailId }
    // Submitted pairs must contain no duplicates and match exactly the item details now using the
    // definition.
    requireWire(submitted.toSet().size == submitted.size && submitted.toSet() == current, "detail_review_changed")
    // New extra ids must not collide with any existing detail id or with each other.
    val identities = items.values.flatMap { it.details.map(ItemDetail::id) }.toMutableSet()
    val definition = versions.first()
    intent.values.forEach { mapping ->
        val item = items.getValue(mapping.itemId)
        val detail = item.details.first { it.id == mapping.detailId }
        requireWire(detail.value == mapping.expected, "detail_review_changed")
        // Only Text("") counts as empty. It must come without an extraId, and any other value
        // needs a fresh one.
        val empty = detail.value == DetailValue.Text("")
        val extraId = mapping.extraId
        requireWire(if (empty) extraId == null else extraId != null && identities.add(extraId), "detail_review_changed")
        // Non-empty values survive as extra details carrying the retired definition's label.
        items[mapping.itemId] = item.copy(details = item.details.filterNot { it.id == detail.id } +
            if (empty) emptyList() else listOf(ItemDetail(
                checkNotNull(extraId),
                DetailOrigin.Extra(definition.label),
                detail.value,
                (definition.control as? DefinitionControl.Choice)?.options,
                emptyMap(),
            )))
    }
    // Copies are marked retired only after every using detail was converted.
    changeDefinitions(intent.definitionId) { it.copy(retired = true) }
}

fun Inventory.changeChoice(definitionId: DefinitionId, choiceId: ChoiceId, change: (ChoiceOption) -> ChoiceOption) {
    val versions = definitions(definitionId)
    // Every copy must be a choice control, which makes the cast below hold.
    requireWire(versions.isNotEmpty() && versions.all { it.control is DefinitionControl.Choice }, "detail_definition")
    changeDefinitions(definitionId) { definition ->
        val control = definition.control as DefinitionControl.Choice
        // An option missing in any copy throws choice_missing, and change receives that copy's own
        // option.
        val current = control.options.firstOrNull { it.id == choiceId } ?: throw Invalid("choice_missing")
        definition.copy(
            control = DefinitionControl.Choice(control.options.map { if (it.id == choiceId) change(current) else it }),
        )
    }
}
