package com.norsarix.reconciliation

import java.time.DateTimeException
import java.time.LocalDate

// Checks every item record against the catalog, in key order: identity,
// ownership, kind, acyclic filing and part-of chains, the parent's kind
// rules and the item's details.
fun validateItemRecords(items: Map<ItemId, Item>, catalog: Catalog) {
    val deleted = catalog.deleted.toSet()
    // Sorting by key keeps the first reported failure the same from run to run, whatever order the
    // map iterates in.
    for ((key, item) in items.entries.sortedBy { it.key.value }) {
        // The identity stored inside the record must match the key it is filed under.
        requireWire(item.recordedId.get() == key, "item_identity")
        requireWire(key !in deleted, "deleted_item_present")
        requireWire(catalog.owners.containsKey(item.ownerId), "owner_missing")
        requireWire(!item.name.protocolBlank(), "name_required")
        val kind = catalog.setup.kinds[item.kindId] ?: throw Invalid("kind_missing")
        // The filing chain ends at the root or at a deleted item, passes only
        // through existing items and never loops.
        val filingAncestors = mutableSetOf(key)
        // The ancestor set starts with the item's own key, so a chain that leads back to the item
        // fails as a cycle.
        var filing = item.fileIn.get()
        while (true) {
            when (filing) {
                Filing.Root -> break
                is Filing.NeedsLocation -> {
                    // An item waiting for a location must point at an item that was deleted.
                    requireWire(filing.deletedItemId in deleted, "invalid_needs_location")
                    break
                }
                is Filing.InItem -> {
                    // A missing container is reported before the cycle check, so a dangling link
                    // never counts as a cycle.
                    val container = items[filing.itemId] ?: throw Invalid("relation_target_missing")
                    requireWire(filingAncestors.add(filing.itemId), "relation_cycle")
                    filing = container.fileIn.get()
                }
            }
        }
        val structuralAncestors = mutableSetOf(key)
        var structural = item.partOf
        while (structural != null) {
            val container = items[structural] ?: throw Invalid("relation_target_missing")
            requireWire(structuralAncestors.add(structural), "relation_cycle")
            structural = container.partOf
        }
        when (val container = item.fileIn.get()) {
            Filing.Root -> requireWire(kind.root, "root_kind_forbidden")
            is Filing.InItem -> {
                // The filing walk above already proved this container exists, so getValue cannot
                // fail here.
                val containerKind = catalog.setup.kinds[items.getValue(container.itemId).kindId]
                    ?: throw Invalid("kind_missing")
                requireWire(containerKind.contains.accepts(item.kindId), "parent_kind_forbidden")
            }
            is Filing.NeedsLocation -> Unit
        }
        validateDetails(item.details, kind.details)
    }
}

// A strict whole-string match, a nonzero year, missing month and day
// defaulting to 1, and a date that must actually exist (February 29 is
// invalid unless the year is a leap year). `LocalDate.of` enforces the last one.
private fun validDate(value: String): Boolean {
    if (!Regex("[0-9]{4}(-[0-9]{2}){0,2}").matches(value)) return false
    // The regex leaves at most four digits per part, so toInt cannot overflow.
    val parts = value.split('-').map(String::toInt)
    if (parts[0] == 0) return false
    return try {
        // Missing parts default to 1, so "2023" is checked as January 1 of that year. Month 13 or
        // day 30 of February makes LocalDate.of throw, which is reported as false.
        LocalDate.of(parts[0], if (parts.size > 1) parts[1] else 1, if (parts.size > 2) parts[2] else 1)
        true
    } catch (cause: DateTimeException) {
        false
    }
}

// Whether a value is well formed: a bounded decimal with a recognisable
// unit, an existing date, or a 32-hex-digit choice id.
private fun DetailValue.valid(): Boolean = when (this) {
    is DetailValue.Text, is DetailValue.Boolean -> true
    is DetailValue.Number ->
        decimal.length <= 256 &&
            decimal.matches(Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?")) &&
            (unit == null || unitQuantity(unit) != null)
    is DetailValue.Date -> validDate(date)
    is DetailValue.Choice -> choiceId.value.matches(Regex("[0-9a-f]{32}"))
    is DetailValue.Unsupported -> false
}

// Whether this control takes a value of the given shape.
fun DefinitionControl.accepts(value: DetailValue): Boolean = when (this) {
    DefinitionControl.Text -> value is DetailValue.Text
    is DefinitionControl.Number -> value is DetailValue.Number
    DefinitionControl.Date -> value is DetailValue.Date
    DefinitionControl.Boolean -> value is DetailValue.Boolean
    is DefinitionControl.Choice -> value is DetailValue.Choice
}

// The choice shape is non-blank and its identities are unique WITHIN the
// single option set they belong to.
private fun validateExtraChoices(choices: List<ChoiceOption>) {
    // The set is local to one call, so the same choice id may appear again in a different option
    // set.
    val seen = mutableSetOf<ChoiceId>()
    for (choice in choices) {
        requireWire(!choice.label.protocolBlank(), "choice_shape")
        requireWire(seen.add(choice.id), "choice_identity_reused")
    }
}

// Each detail has a bounded valid value, standard associations have one
// live compatible definition each, choice selections resolve into their
// option set, and an extra choice's shape and identities are valid.
fun validateDetails(details: List<ItemDetail>, definitions: List<DetailDefinition>) {
    val ids = mutableSetOf<DetailId>()
    val standards = mutableSetOf<DefinitionId>()
    for (detail in details) {
        requireWire(ids.add(detail.id), "duplicate_detail")
        val value = detail.value
        requireWire(value.valid(), "detail_value")
        val allowed: List<ChoiceOption>? = when (val origin = detail.origin) {
            is DetailOrigin.Standard -> {
                // Each definition may back only one detail, and a repeated binding fails before
                // the definition lookup.
                requireWire(standards.add(origin.definitionId), "detail_definition")
                val definition = definitions.firstOrNull { it.id == origin.definitionId }
                    ?: throw Invalid("detail_definition")
                val control = definition.control
                requireWire(control.accepts(value) && !definition.retired, "detail_definition")
                if (value is DetailValue.Number && value.unit != null) {
                    // A unit is valid only against a definition that
                    // declares the SAME quantity, never merely a numeric
                    // shape.
                    requireWire(control is DefinitionControl.Number && unitQuantity(value.unit) == control.quantity?.wireName, "detail_unit")
                }
                (control as? DefinitionControl.Choice)?.options
            }
            is DetailOrigin.Extra -> {
                requireWire(!origin.label.protocolBlank(), "detail_label")
                detail.choices?.also(::validateExtraChoices)
            }
        }
        if (value is DetailValue.Choice) {
            // A standard choice always has options here because its control accepted the value, so
            // only an extra detail with no choices reaches this error.
            val options = allowed ?: throw Invalid("input_shape")
            requireWire(options.any { it.id == value.choiceId }, "choice_missing")
        }
    }
}

// A stored retired choice may only REMAIN it — unchanged from the kept
// detail itself (binding AND value). Any NEW or changed retired selection
// is forbidden, including a detail rebound from a definition to another
// with the same value.
fun checkChoiceSelection(setup: Setup, before: Item?, after: Item) {
    // An unknown kind gives no definitions, so standard selections find no options and are never
    // treated as retired here.
    val definitions = setup.kinds[after.kindId]?.details.orEmpty().associateBy { it.id }
    val previous = before?.details.orEmpty().associateBy { it.id }
    for (detail in after.details) {
        val selection = detail.value as? DetailValue.Choice ?: continue
        val options = when (val origin = detail.origin) {
            is DetailOrigin.Standard -> (definitions[origin.definitionId]?.control as? DefinitionControl.Choice)?.options
            is DetailOrigin.Extra -> detail.choices
        }
        // A selection whose option set is unknown, or whose id is absent from it, counts as not
        // retired, so this check never rejects it.
        val retired = options?.firstOrNull { it.id == selection.choiceId }?.retired == true
        val kept = previous[detail.id]
        // When there is no earlier item, every retired selection is rejected, because nothing can
        // count as kept.
        val unchanged = kept != null && kept.definitionId == detail.definitionId && kept.value == detail.value
        requireWire(!retired || unchanged, "choice_retired")
    }
}
