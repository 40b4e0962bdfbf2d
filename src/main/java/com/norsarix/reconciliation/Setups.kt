/*
 * Builds, derives and checks reconciliation setups. A bundled preset array is loaded lazily and
 * feeds the starter presets, while customize, assign and starter each build a new Setup from a
 * request. Each internal JsonElement overload decodes its request through SetupRequestCodec, runs
 * the typed overload, serializes with toWire and then re-runs validate, so every wire result
 * passes the same checks as an incoming setup. assign and starter derive ids by hashing the
 * assignment id with source keys, so repeating a request yields the same ids. reserveBirths
 * rejects batches whose new ids collide with existing or earlier ones.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.security.MessageDigest
import kotlin.io.readBytes

object Setups {
    /**
     * Loaded on first access; checkNotNull throws IllegalStateException if the resource is absent
     * from the classpath.
     */
    private val bundled: JsonArray by lazy {
        val text = checkNotNull(javaClass.getResource("/setup-presets-v1.json")).readBytes().toString(Charsets.UTF_8)
        arr(Wire.decode(text))
    }
    /**
     * Parsed from bundled on first use, so a malformed bundle surfaces at the first starter call.
     */
    private val starters: List<StarterPreset> by lazy { readStarters(bundled) }

    /**
     * Returns a deep copy so callers cannot mutate the cached array that starters is parsed from.
     */
    fun presets(): JsonArray = bundled.deepCopy()

    /**
     * The parsed Setup is discarded; this only throws when the setup is invalid.
     */
    fun validate(setup: JsonObject) {
        readSetup(setup)
    }

    fun readSetup(setup: JsonObject): Setup {
        // Its result is unused, so this call matters only for any exception it raises before
        // validateSetup runs.
        Wire.canonical(setup)
        return validateSetup(setup)
    }

    fun customize(request: SetupCustomization): Setup {
        val source = request.setup
        val kindKeys = source.kinds.keys.map { it.value }.toSet()
        // A null list keeps every kind; a list with duplicates or unknown ids throws
        // setup_selection.
        val selectedKinds = selection(request.retainedKindIds?.map { it.value }, kindKeys, kindKeys)
            .map { KindId(it) }.toSet()
        // An explicit empty list passes selection but is rejected here.
        requireWire(selectedKinds.isNotEmpty(), "setup_selection")
        val catchAll = source.metadata.catchAll
        // A declared catch-all kind must survive the selection, otherwise the request fails.
        requireWire(catchAll == null || selectedKinds.contains(catchAll), "setup_keep_item")
        // Kinds that already hold something (AnyKind or a non-empty Selected list) form the
        // default container set when containerKindIds is null; an explicit list may name any
        // retained kind.
        val selectable = source.kinds
            .filterKeys { selectedKinds.contains(it) }
            .filterValues { kind -> when (kind.contains) {
                Containment.AnyKind -> true
                is Containment.Selected -> kind.contains.kinds.isNotEmpty()
            } }
        val containers = selection(request.containerKindIds?.map { it.value }, selectedKinds.map { it.value }.toSet(),
            selectable.keys.map { it.value }.toSet()).map { KindId(it) }.toSet()
        // Every retained kind becomes a root and containment collapses to AnyKind or nothing, so
        // references to dropped kinds are never carried over.
        val kinds = source.kinds
            .filterKeys { selectedKinds.contains(it) }
            .mapValues { (key, kind) -> kind.copy(
                root = true,
                contains = if (containers.contains(key)) Containment.AnyKind else Containment.Selected(emptyList()),
            ) }
        // Collects definition ids of retained kinds so initialUnits keeps only entries whose
        // definition still exists.
        val definitions = kinds.values.flatMap { kind -> kind.details.map { it.id } }.toSet()
        return Setup(
            kinds,
            source.metadata.copy(
                kindOrder = source.metadata.kindOrder.filter { selectedKinds.contains(it) },
                icons = source.metadata.icons.filterKeys { selectedKinds.contains(it) },
                initialUnits = source.metadata.initialUnits.filterKeys { definitions.contains(it) },
            ),
        )
    }

    internal fun customize(request: JsonElement): JsonObject {
        val setup = customize(SetupRequestCodec.customization(request)).toWire()
        validate(setup)
        return setup
    }

    fun extract(state: JsonObject): JsonObject {
        val setup = readInventory(state).catalog.setup.toWire()
        validate(setup)
        return setup
    }

    fun assign(request: SetupAssignment): Setup {
        val assignmentId = request.assignmentId.value
        val source = request.setup
        // Maps each old kind key to a hash of ("copy", assignmentId, "kind", key); getValue below
        // throws NoSuchElementException if any reference names a kind or definition outside these
        // maps.
        val kinds = source.kinds.keys.associateWith {
            KindId(identity("copy", assignmentId, "kind", it.value))
        }
        val definitions = source.definitionIds().associateWith {
            DefinitionId(identity("copy", assignmentId, "definition", it.value))
        }
        val assigned = source.kinds.map { (key, kind) ->
            val replacementKey = kinds.getValue(key)
            val contains = when (kind.contains) {
                Containment.AnyKind -> Containment.AnyKind
                is Containment.Selected -> Containment.Selected(kind.contains.kinds.map { kinds.getValue(it) })
            }
            val details = kind.details.map { definition ->
                val replacementId = definitions.getValue(definition.id)
                // Choice ids hash the old definition id and option id joined by a slash, so equal
                // option ids under different definitions still get distinct replacements.
                val control = when (val value = definition.control) {
                    is DefinitionControl.Choice -> DefinitionControl.Choice(
                        value.options.map { option -> option.copy(
                            id = ChoiceId(identity(
                                "copy",
                                assignmentId,
                                "choice",
                                "${definition.id.value}/${option.id.value}",
                            )),
                        ) },
                    )
                    // These controls hold no ids and are reused unchanged.
                    DefinitionControl.Boolean,
                    DefinitionControl.Date,
                    is DefinitionControl.Number,
                    DefinitionControl.Text,
                    -> value
                }
                definition.copy(id = replacementId, control = control)
            }
            replacementKey to kind.copy(contains = contains, details = details)
        }.toMap()
        return Setup(
            kinds = assigned,
            metadata = SetupMetadata(
                kindOrder = source.metadata.kindOrder.map { kinds.getValue(it) },
                catchAll = source.metadata.catchAll?.let { kinds.getValue(it) },
                icons = source.metadata.icons.mapKeys { kinds.getValue(it.key) },
                initialUnits = source.metadata.initialUnits.mapKeys { definitions.getValue(it.key) },
            ),
        )
    }

    internal fun assign(request: JsonElement): JsonObject {
        val setup = assign(SetupRequestCodec.assignment(request)).toWire()
        validate(setup)
        return setup
    }

    fun starter(request: StarterSetupRequest): Setup {
        // Only version 1 is accepted.
        requireWire(request.version == 1L, "setup_version")
        val assignmentId = request.assignmentId.value
        // An unknown presetId throws Invalid("setup_preset").
        val preset = starters.firstOrNull { it.id == request.presetId }
            ?: throw Invalid("setup_preset")
        val source = preset.kinds
        val sourceKeys = source.map { it.key }.toSet()
        val retained = selection(request.retainedKindKeys, sourceKeys, sourceKeys)
        // Unlike customize, a retained catch-all kind is mandatory, so a preset with no catchAll
        // kind always fails here.
        requireWire(source.any { it.catchAll && retained.contains(it.key) }, "setup_keep_item")
        // Any retained key may be named; the default is the preset's container kinds that were
        // retained.
        val containers = selection(request.containerKindKeys, retained,
            source.filter { it.container }.map { it.key }.toSet().intersect(retained))
        // Insertion-ordered maps keep kinds, icons and units in preset order, matching kindOrder.
        val kinds = LinkedHashMap<KindId, Kind>()
        val order = ArrayList<KindId>()
        val icons = LinkedHashMap<KindId, String?>()
        val units = LinkedHashMap<DefinitionId, String?>()
        var catchAll: KindId? = null
        // The loop variable shadows the outer preset list.
        for (source in source.filter { retained.contains(it.key) }) {
            val kindId = KindId(identity("starter", assignmentId, "kind", source.key))
            order += kindId
            icons[kindId] = source.icon
            // If several retained kinds are flagged catchAll, the last one in preset order wins.
            if (source.catchAll) catchAll = kindId
            val definitions = source.fields.map { field ->
                val definitionId = DefinitionId(identity(
                    "starter",
                    assignmentId,
                    "definition",
                    "${source.key}/${field.key}",
                ))
                // Units are recorded only for Number fields; other controls get no initialUnits
                // entry.
                if (field.control is DefinitionControl.Number) {
                    units[definitionId] = field.unit
                }
                DetailDefinition(definitionId, field.label, false, false, field.control)
            }
            kinds[kindId] = Kind(
                source.label,
                true,
                if (containers.contains(source.key)) Containment.AnyKind else Containment.Selected(emptyList()),
                definitions,
            )
        }
        return Setup(
            kinds,
            SetupMetadata(order, catchAll, icons, units),
        )
    }

    internal fun starter(request: JsonElement): JsonObject {
        val setup = starter(SetupRequestCodec.starter(request)).toWire()
        validate(setup)
        return setup
    }

    /**
     * Example: ["a","a"] has size 2 but a set size of 1 and throws setup_selection; null returns
     * defaults, which may be narrower than allowed.
     */
    private fun selection(value: List<String>?, allowed: Set<String>, defaults: Set<String>): Set<String> {
        val selected = value ?: return defaults
        requireWire(selected.size == selected.toSet().size && allowed.containsAll(selected),
            "setup_selection")
        return selected.toSet()
    }

    // Stable identifier: first 16 bytes of the SHA-256 of the canonical source tuple, as hex.
    private fun identity(prefix: String, assignmentId: String, kind: String, source: String): String =
        MessageDigest.getInstance("SHA-256").digest(
            Wire.canonical(strings(listOf("setup-$prefix/1", assignmentId, kind, source))),
        ).take(16).joinToString("") { "%02x".format(it) }

    // Rejects operations that introduce a kind or definition id already present in the basis or earlier in the batch.
    internal fun reserveBirths(basis: Inventory, operations: List<Operation>) {
        // Ids already in the basis setup cannot be born again.
        val kinds = basis.catalog.setup.kinds.keys
        val definitions = basis.catalog.setup.definitionIds()
        val seenKinds = mutableSetOf<KindId>()
        val seenDefinitions = mutableSetOf<DefinitionId>()
        for (operation in operations) {
            // For PromoteDetail, add returns false when the id appeared earlier in the batch,
            // which also fails the check.
            when (val intent = operation.intent) {
                is Intent.PromoteDetail ->
                    requireWire(intent.definition.id.let { it !in definitions && seenDefinitions.add(it) },
                        "definition_identity_reused")
                is Intent.SetupChange -> {
                    // Only ids in the replacement but absent from the expected setup count as
                    // births; ids that both setups keep are not checked.
                    val newKinds = intent.replacement.kinds.keys - intent.expected.kinds.keys
                    for (id in newKinds.sortedBy { it.value }) requireWire(id !in kinds && seenKinds.add(id),
                        "kind_identity_reused")
                    // Definition births are counted the same way and share seenDefinitions with
                    // PromoteDetail, so a clash across the two intent types is caught.
                    val newDefinitions = intent.replacement.definitionIds() - intent.expected.definitionIds()
                    for (id in newDefinitions.sortedBy { it.value }) {
                        requireWire(id !in definitions && seenDefinitions.add(id),
                            "definition_identity_reused")
                    }
                }
                else -> {}
            }
        }
    }
}
