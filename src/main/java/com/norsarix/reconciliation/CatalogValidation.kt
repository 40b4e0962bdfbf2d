/*
 * Checks a catalog's structure rule by rule, passing each condition to requireWire with a tag that
 * names the rule. validateCatalogRecords checks the name, hands the setup to validateSetupRecords,
 * then checks owner names and the deleted list. validateSetupRecords first walks every kind,
 * collecting definitions from all kinds into one map. It then checks the metadata, whose
 * initial-unit check looks up each definition's control in that map.
 */
package com.norsarix.reconciliation

fun validateCatalogRecords(catalog: Catalog) {
    requireWire(!catalog.name.protocolBlank(), "inventory_name")
    validateSetupRecords(catalog.setup)
    catalog.owners.entries.sortedBy { it.key.value }.forEach { (_, owner) ->
        requireWire(!owner.name.protocolBlank(), "owner_shape")
    }
    // The deleted list must already be duplicate-free and sorted by value. For example, [a, b]
    // passes, while [b, a] and [a, a] both fail, because each differs from [a, b] after distinct
    // and sort.
    requireWire(catalog.deleted == catalog.deleted.distinct().sortedBy { it.value }, "deleted_ids")
}

fun validateSetupRecords(setup: Setup) {
    requireWire(setup.kinds.isNotEmpty(), "setup_shape")
    val definitions = mutableMapOf<DefinitionId, DetailDefinition>()
    setup.kinds.entries.sortedBy { it.key.value }.forEach { (_, kind) ->
        requireWire(!kind.label.protocolBlank(), "kind_shape")
        when (val containment = kind.contains) {
            Containment.AnyKind -> Unit
            is Containment.Selected -> {
                // A selected list may not repeat a kind and may name only kinds in this setup,
                // which can include the kind itself.
                requireWire(containment.kinds.size == containment.kinds.toSet().size && setup.kinds.keys.containsAll(containment.kinds), "kind_contains")
            }
        }
        // This set is reset for each kind, so an id repeated inside one kind fails. Reuse across
        // kinds passes only when the definitions compare equal with ==.
        val local = mutableSetOf<DefinitionId>()
        kind.details.forEach { definition ->
            requireWire(!definition.label.protocolBlank(), "definition_shape")
            requireWire(local.add(definition.id) && (definitions[definition.id] == null || definitions[definition.id] == definition), "definition_identity_reused")
            definitions[definition.id] = definition
            if (definition.control is DefinitionControl.Choice) {
                // Choice ids must be unique within one definition; the same id in two definitions
                // is not checked.
                val seen = mutableSetOf<ChoiceId>()
                definition.control.options.forEach { choice ->
                    requireWire(!choice.label.protocolBlank(), "choice_shape")
                    requireWire(seen.add(choice.id), "choice_identity_reused")
                }
            }
        }
    }
    // The kind order must list every kind exactly once. The size check catches repeats that the
    // set comparison hides: with kinds {a}, the order [a, a] gives the same set but a size of 2,
    // not 1.
    requireWire(setup.metadata.kindOrder.size == setup.kinds.size && setup.metadata.kindOrder.toSet() == setup.kinds.keys, "setup_order")
    requireWire(setup.metadata.catchAll.let { it == null || setup.kinds.containsKey(it) }, "setup_catch_all")
    requireWire(setup.metadata.icons.keys == setup.kinds.keys && setup.metadata.icons.values.all { it == null || !it.protocolBlank() }, "setup_icons")
    // An id absent from the collected definitions has a null control and fails. A null unit passes
    // for any Number definition. A non-null unit must map through unitQuantity to the definition's
    // quantity name, so it fails when the definition has no quantity.
    setup.metadata.initialUnits.forEach { (definitionId, unit) ->
        val control = definitions[definitionId]?.control
        val appropriate = control is DefinitionControl.Number && when (unit) {
            null -> true
            else -> unitQuantity(unit) != null && unitQuantity(unit) == control.quantity?.wireName
        }
        requireWire(appropriate, "setup_initial_units")
    }
}
