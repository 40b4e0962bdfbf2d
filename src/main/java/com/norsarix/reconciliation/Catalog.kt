package com.norsarix.reconciliation

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

/** Inventory-local owner and setup state. */
public data class Catalog(
    val name: String,
    val setup: Setup,
    val owners: Map<OwnerId, Owner>,
    val defaultOwner: OwnerId,
    val deleted: List<ItemId>,
)

/**
 * True only for a string that is not protocolBlank; a non-string or JSON null yields false instead
 * of failing.
 */
private fun JsonElement.nonblank() = stringOrNull()?.let { !it.protocolBlank() } ?: false

/**
 * Requires an array whose entries each have a non-blank label and a valid id, with ids unique
 * within this one list; e.g. ids ["a","b","a"] fail on the third entry. The result keeps input
 * order.
 */
fun validateChoices(choices: JsonElement): List<ChoiceOption> {
    requireWire(choices.isJsonArray, "choice_shape")
    val ids = linkedSetOf<String>()
    return choices.arr().map { raw ->
        val choice = CatalogInputCodec.choice(raw)
        requireWire(!choice.label.protocolBlank(), "choice_shape")
        val id = choice.id.id()
        // add returns false when the id is already in the set, which turns a duplicate into a wire
        // error.
        requireWire(ids.add(id), "choice_identity_reused")
        ChoiceOption(ChoiceId(id), choice.label, choice.retired)
    }
}

/**
 * Checks run in a fixed order (name, schema, setup, owners, default owner id, deleted ids), so the
 * first failing check decides the reported reason.
 */
fun validateCatalog(state: InventoryInput): Catalog {
    requireWire(state.name.nonblank(), "inventory_name")
    requireWire(Reconciliation.supportsSchema(state.schema), "unknown_schema")
    val setup = validateSetup(state.setup)
    val rawOwners = state.owners.obj()
    // Owner keys are visited in sorted order, so which bad owner is reported first does not depend
    // on JSON key order.
    val owners = rawOwners.keySet().sorted().associate { id ->
        JsonPrimitive(id).id()
        val owner = CatalogInputCodec.owner(checkNotNull(rawOwners.get(id)))
        // personId must be JSON null or exactly 32 lowercase hex characters; uppercase or any
        // other length fails with owner_shape.
        requireWire(owner.name.nonblank() && (owner.personId.isJsonNull || owner.personId.stringOrNull().let { it != null && Regex("[0-9a-f]{32}").matches(it) }), "owner_shape")
        OwnerId(id) to Owner(owner.name.text(), owner.personId.stringOrNull()?.let(::PersonId))
    }
    // The default owner id is only checked as an id here; nothing requires it to be one of the
    // owner keys.
    state.defaultOwnerId.id()
    requireWire(state.deletedIds.isJsonArray, "deleted_ids")
    // E.g. ["b","a"] sorts to [a,b] and ["a","a"] collapses to [a]; neither equals the original
    // list, so both fail.
    val deletedRaw = state.deletedIds.arr().map(JsonElement::id)
    // Deleted ids must be strictly ascending and free of duplicates.
    requireWire(deletedRaw == deletedRaw.toSortedSet().toList(), "deleted_ids")
    return Catalog(state.name.text(), setup, owners, OwnerId(state.defaultOwnerId.text()), deletedRaw.map(::ItemId))
}

/**
 * The installed set is shared by every validate call, so each association is checked against those
 * admitted before it in sorted id order; items supplies only the item ids, not their contents.
 */
fun validateAssociations(state: InventoryInput): Map<AssociationId, Association> {
    val installed = linkedSetOf<List<ItemId>>()
    val links = state.associations.obj()
    val items = state.items.obj().keySet().map(::ItemId).toSet()
    return links.keySet().sorted().associate { id ->
        JsonPrimitive(id).id()
        val link = admittedAssociation(checkNotNull(links.get(id)))
        link.validate(items, installed)
        AssociationId(id) to link
    }
}

/**
 * kinds supplies the valid kind ids and definitions holds the merged definitions of all kinds,
 * both already admitted by validateSetup.
 */
private fun validateSetupMetadata(setup: SetupInput, kinds: Map<KindId, Kind>, definitions: Map<DefinitionId, DetailDefinition>): SetupMetadata {
    val kindIds = kinds.keys.map(KindId::value).toSet()
    val kindOrder = setup.kindOrder
    // The order must be a permutation of the kind ids: for kinds {a,b}, ["b","a"] passes, while
    // ["a","a"] (same size, wrong set) and ["a"] fail.
    requireWire(kindOrder.isJsonArray && kindOrder.arr().all { it.stringOrNull() != null } && kindOrder.arr().size() == kinds.size && kindOrder.arr().map { it.text() }.toSet() == kindIds, "setup_order")
    val admittedKindOrder = kindOrder.arr().map { KindId(it.text()) }
    val catchAllKindId = setup.catchAllKindId
    // The catch-all may be null or one of this setup's kind ids.
    requireWire(catchAllKindId.isJsonNull || catchAllKindId.stringOrNull()?.let(kindIds::contains) == true, "setup_catch_all")
    val icons = setup.icons
    // Icons need exactly one entry per kind, each JSON null or a non-blank string.
    val admittedIcons = icons.isJsonObject && icons.obj().keySet() == kindIds && icons.obj().entrySet().all { (_, value) -> value.isJsonNull || value.nonblank() }
    requireWire(admittedIcons, "setup_icons")
    val initialUnits = setup.initialUnits
    requireWire(initialUnits.isJsonObject, "setup_initial_units")
    return SetupMetadata(
        kindOrder = admittedKindOrder,
        catchAll = catchAllKindId.stringOrNull()?.let(::KindId),
        icons = icons.obj().entrySet().associate { (id, value) -> KindId(id) to value.stringOrNull() },
        initialUnits = initialUnits.obj().entrySet().associate { (id, value) ->
            val definition = DefinitionId(id)
            val number = definitions[definition]?.control as? DefinitionControl.Number
            // Null when the unit text has no Quantity with a matching wireName.
            val quantity = unitQuantity(value.stringOrNull())?.let { unit -> Quantity.entries.singleOrNull { it.wireName == unit } }
            // A unit is only allowed on a number definition and must match its quantity.
            requireWire(definitions[definition]?.control is DefinitionControl.Number && (value.isJsonNull || quantity != null && number?.quantity == quantity), "setup_initial_units")
            definition to value.stringOrNull()
        },
    )
}

/**
 * Kinds must form a non-empty object and are admitted in sorted key order, so a definition
 * repeated in a later kind is compared with the raw form from its first occurrence.
 */
fun validateSetup(value: JsonElement): Setup {
    val setup = CatalogInputCodec.setup(value)
    requireWire(setup.kinds.isJsonObject && setup.kinds.obj().size() > 0, "setup_shape")
    val rawKinds = setup.kinds.obj()
    val admittedDefinitions = linkedMapOf<DefinitionId, Pair<JsonElement, DetailDefinition>>()
    val admittedKinds = linkedMapOf(*rawKinds.keySet().sorted().map { rawKindId ->
        val kindId = JsonPrimitive(rawKindId).id()
        val kind = CatalogInputCodec.kind(checkNotNull(rawKinds.get(rawKindId)))
        requireWire(kind.label.nonblank() && kind.root.isBoolean() && kind.details.isJsonArray, "kind_shape")
        // contains is either the literal "any" or an array of distinct strings naming kinds of
        // this setup.
        val kindContains = if (kind.contains == JsonPrimitive("any")) Containment.AnyKind else kind.contains.run {
            requireWire(isJsonArray && arr().all { it.stringOrNull() != null }, "kind_contains")
            val kinds = arr().map(JsonElement::text)
            requireWire(kinds.size == kinds.toSet().size && rawKinds.keySet().containsAll(kinds), "kind_contains")
            Containment.Selected(kinds.map(::KindId))
        }
        // Rejects the same definition id twice within one kind, even when both copies are
        // identical.
        val localDefinitionIds = hashSetOf<DefinitionId>()
        val details = kind.details.arr().map { rawDefinition ->
            val parsed = CatalogInputCodec.definition(rawDefinition)
            requireWire(parsed.label.nonblank() && parsed.recommended.isBoolean() && parsed.retired.isBoolean(), "definition_shape")
            // For number controls the quantity must be JSON null or a known Quantity wireName.
            requireWire(parsed.control != DefinitionInputControl.Number || parsed.quantity!!.isJsonNull || parsed.quantity.stringOrNull() in Quantity.entries.map(Quantity::wireName), "definition_shape")
            val definitionId = DefinitionId(parsed.id.id())
            // A definition may be shared between kinds only if its raw form is identical.
            requireWire(definitionId !in localDefinitionIds && (definitionId !in admittedDefinitions || admittedDefinitions.getValue(definitionId).first == rawDefinition), "definition_identity_reused")
            val choices = if (parsed.control == DefinitionInputControl.Choice) validateChoices(requireNotNull(parsed.choices)) else null
            // The definition is registered only after mapping succeeds, so a failing entry is
            // never recorded.
            parsed.toDomain(choices).also {
                localDefinitionIds += definitionId
                admittedDefinitions[definitionId] = rawDefinition to it
            }
        }
        KindId(kindId) to Kind(kind.label.text(), kind.root.asBoolean, kindContains, details)
    }.toTypedArray())
    // Metadata receives only the domain definitions; the raw JSON kept for comparison is dropped.
    return Setup(admittedKinds, validateSetupMetadata(setup, admittedKinds, admittedDefinitions.mapValues { (_, value) -> value.second }))
}

/**
 * An unknown quantity name becomes null rather than failing; a choice control uses
 * validatedChoices when given, otherwise decodes the choices without checks.
 */
private fun DefinitionInput.toDomain(validatedChoices: List<ChoiceOption>? = null) = DetailDefinition(
    control = when (control) {
        DefinitionInputControl.Text -> DefinitionControl.Text
        DefinitionInputControl.Date -> DefinitionControl.Date
        DefinitionInputControl.Boolean -> DefinitionControl.Boolean
        DefinitionInputControl.Number -> DefinitionControl.Number(quantity?.stringOrNull()?.let { q -> Quantity.entries.singleOrNull { it.wireName == q } })
        DefinitionInputControl.Choice -> DefinitionControl.Choice(validatedChoices ?: requireNotNull(choices).arr().map { raw -> CatalogInputCodec.choice(raw).run { ChoiceOption(ChoiceId(id.text()), label, retired) } })
    },
    id = DefinitionId(id.text()),
    label = label.text(),
    recommended = recommended.asBoolean,
    retired = retired.asBoolean,
)

/**
 * Maps without any of the shape checks used when validating a setup.
 */
fun admittedDefinition(definition: JsonElement): DetailDefinition = CatalogInputCodec.definition(definition).toDomain()

/**
 * Applies the same per-definition checks as validateSetup, without the cross-kind identity
 * comparison.
 */
fun admittedReviewedDefinition(value: JsonElement): DetailDefinition {
    val definition = CatalogInputCodec.definition(value)
    definition.id.id()
    requireWire(definition.label.nonblank() && definition.recommended.isBoolean() && definition.retired.isBoolean(), "definition_shape")
    requireWire(definition.control != DefinitionInputControl.Number || definition.quantity!!.isJsonNull || definition.quantity.stringOrNull() in Quantity.entries.map(Quantity::wireName), "definition_shape")
    val choices = if (definition.control == DefinitionInputControl.Choice) validateChoices(requireNotNull(definition.choices)) else null
    return definition.toDomain(choices)
}

private fun KindInput.toDomain() = Kind(
    label = label.text(),
    root = root.asBoolean,
    contains = if (contains == JsonPrimitive("any")) Containment.AnyKind else Containment.Selected(contains.arr().map(JsonElement::text).map(::KindId)),
    details = details.arr().map(::admittedDefinition),
)

fun admittedKind(kind: JsonElement): Kind = CatalogInputCodec.kind(kind).toDomain()

fun admittedKinds(kinds: JsonElement): Map<KindId, Kind> = kinds.obj().entrySet().associate { (id, kind) -> KindId(id) to admittedKind(kind) }

/**
 * Mirrors validateSetup's output shape but performs no checks, and keeps the JSON key order of
 * kinds, icons and units.
 */
fun admittedSetup(value: JsonElement): Setup {
    val setup = CatalogInputCodec.setup(value)
    return Setup(admittedKinds(setup.kinds), SetupMetadata(
        kindOrder = setup.kindOrder.arr().map { KindId(it.text()) },
        catchAll = setup.catchAllKindId.stringOrNull()?.let(::KindId),
        icons = setup.icons.obj().entrySet().associate { (id, icon) -> KindId(id) to icon.stringOrNull() },
        initialUnits = setup.initialUnits.obj().entrySet().associate { (id, unit) ->
            DefinitionId(id) to unit.stringOrNull()
        },
    ))
}
