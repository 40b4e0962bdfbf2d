/*
 * Applies a reviewed correction to an inventory. correct re-checks the setup and each touched item
 * against the review, then rewrites each item's kind, filing and details and finally installs any
 * replacement setup. mappedDetailRecords rebuilds one item's details for the target kind: mapped
 * details become Standard, unmapped ones become Extras.
 */
package com.norsarix.reconciliation

internal fun mappedDetailRecords(
    originals: List<ItemDetail>,
    source: Kind,
    target: Kind,
    mappings: List<DetailMapping>,
): List<ItemDetail> {
    // Mappings must name the same detail ids in the same order, because zip pairs them by
    // position, so originals [a,b] against mappings [b,a] are rejected.
    requireWire(mappings.map { it.detailId } == originals.map { it.id }, "correction_review_changed")
    val sourceDefinitions = source.details.associateBy { it.id }
    val targetDefinitions = target.details.associateBy { it.id }
    return originals.zip(mappings).map { (original, mapping) ->
        val oldDefinition = original.definitionId?.let(sourceDefinitions::getValue)
        val retainedValue = original.value
        val detail = mapping.definitionId?.let { targetId ->
            val definition = targetDefinitions[targetId] ?: throw Invalid("correction_mapping")
            requireWire(!definition.retired && definition.control.accepts(retainedValue), "correction_mapping")
            if (retainedValue is DetailValue.Number) {
                // The unit's quantity comes from the old definition when there is one, otherwise from the value's unit.
                val fromQuantity = if (oldDefinition != null) {
                    (oldDefinition.control as? DefinitionControl.Number)?.quantity?.wireName
                } else {
                    retainedValue.unit?.let(::unitQuantity)
                }
                // Source and target quantities must match, and a quantity absent on both sides
                // also passes.
                requireWire(fromQuantity == (definition.control as DefinitionControl.Number).quantity?.wireName, "correction_mapping")
            }
            val value = if (retainedValue is DetailValue.Choice) {
                // A mapped choice id replaces the held one, and without one the held choice is
                // kept.
                val choiceId = mapping.choiceId ?: retainedValue.choiceId
                val choice = (definition.control as DefinitionControl.Choice).options.firstOrNull { it.id == choiceId } ?: throw Invalid("correction_mapping")
                // A retired option may stay but not be newly picked: keeping retired x passes,
                // while switching to retired y fails.
                requireWire(choice.retired != true || choiceId == retainedValue.choiceId, "choice_retired")
                DetailValue.Choice(choiceId)
            } else {
                requireWire(mapping.choiceId == null, "correction_mapping")
                retainedValue
            }
            // The recomputed conversion must equal the reviewed one exactly, so only the reviewed
            // figures are stored, and converter failures are reported as correction_conversion.
            val converted = if (mapping.conversion == null) value else {
                val number = value as? DetailValue.Number ?: throw Invalid("correction_conversion")
                val recomputed = try {
                    DetailValues.convertNumber(number, mapping.conversion.targetUnit, mapping.conversion.places)
                } catch (invalid: Invalid) {
                    throw Invalid("correction_conversion")
                }
                requireWire(recomputed == mapping.conversion.review, "correction_conversion")
                DetailValue.Number(recomputed.proposed, mapping.conversion.targetUnit)
            }
            ItemDetail(original.id, DetailOrigin.Standard(targetId), converted, null, emptyMap())
        } ?: run {
            // Unmapped details accept neither a choice nor a conversion.
            requireWire(mapping.choiceId == null && mapping.conversion == null, "correction_mapping")
            // Without a target definition the detail is kept as an extra.
            when (original.origin) {
                is DetailOrigin.Extra -> original
                is DetailOrigin.Standard -> {
                    // For a Standard origin, getValue above either found oldDefinition or threw,
                    // so its label, and for choices its options, move onto the Extra.
                    val definition = checkNotNull(oldDefinition)
                    ItemDetail(
                        original.id,
                        DetailOrigin.Extra(definition.label),
                        retainedValue,
                        if (retainedValue is DetailValue.Choice) (definition.control as DefinitionControl.Choice).options else null,
                        emptyMap(),
                    )
                }
            }
        }
        detail
    }
}

internal fun Inventory.correct(expected: Setup, replacement: Setup?, anchor: ItemId?, repairs: List<ItemRepair>) {
    requireWire(catalog.setup == expected, "setup_review_changed")
    val touched = repairs.map(ItemRepair::itemId)
    // With a replacement setup the repairs must cover exactly every item, and otherwise they need
    // only include the anchor.
    val scope = if (replacement != null) touched.toSet() == items.keys else touched.contains(anchor)
    // Duplicates fail as well: repairs for [a,a] give a set of size 1 against a list of size 2.
    requireWire(scope && touched.size == touched.toSet().size, "correction_review_changed")
    val oldKinds = catalog.setup.kinds
    val targetKinds = replacement?.kinds ?: oldKinds
    repairs.forEach { repair ->
        val item = items[repair.itemId] ?: throw Invalid("correction_review_changed")
        // Each item must still hold the reviewed kind, filing and details.
        requireWire(item.kindId == repair.expected.kindId && item.fileIn.get() == repair.expected.filing && item.details == repair.expected.details, "correction_review_changed")
        val target = targetKinds[repair.kindId] ?: throw Invalid("kind_missing")
        // A NeedsLocation filing is allowed only when it equals the item's current filing.
        requireWire(repair.filing !is Filing.NeedsLocation || repair.filing == item.fileIn.get(), "correction_location")
        items[repair.itemId] = item.copy(kindId = repair.kindId, fileIn = FieldRead.Value(repair.filing), details = mappedDetailRecords(item.details, oldKinds.getValue(item.kindId), target, repair.details))
    }
    // The setup is swapped only after the loop, so every repair looked up its source kind in the
    // old setup.
    if (replacement != null) catalog = catalog.copy(setup = replacement)
}
