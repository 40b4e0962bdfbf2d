/*
 * Turns a retained Add correction review into a validated RetainedAddCorrection, either by parsing
 * Gson JSON or by reading an already typed AddCorrectionProjection, and writes correction mappings
 * back out as JSON or as storage documents. JSON parsing goes through record and exact, which
 * reject missing or extra keys, and through typed helpers that reject wrong primitive types, all
 * by throwing IllegalArgumentException. Both decode paths then cross-check proposal rows against
 * the item's details, mappings against rows and candidates, and destinations against the filing
 * location. validateMapping is shared by both paths and recomputes Number conversions through
 * reviewConversion to confirm stored ones.
 */
package com.norsarix.app.ai

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.norsarix.reconciliation.DefinitionControl
import com.norsarix.reconciliation.DetailDefinition
import com.norsarix.reconciliation.DetailValues
import com.norsarix.reconciliation.KindId
import com.norsarix.reconciliation.Setup
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.Wire
import com.norsarix.storage.AddCorrectionProjection
import com.norsarix.storage.CorrectionConversionDocument
import com.norsarix.storage.CorrectionConversionReviewDocument
import com.norsarix.storage.CorrectionMappingDocument
import com.norsarix.storage.CorrectionNumberValueDocument

/**
 * Holds no mutable state, only key constants and functions, so it can be used from any caller
 * without setup.
 */
object RetainedAddCorrectionCodec {
    private const val ID = "id"
    private const val BEFORE = "before"
    private const val SETUP = "setup"
    private const val KIND_ID = "kind_id"
    private const val SOURCE_SETUP = "source_setup"
    private const val EDITOR_CONTEXT = "editor_context"
    private const val FILE_IN = "file_in"
    private const val MAPPINGS = "mappings"
    private const val PROPOSAL = "proposal"
    private const val CURRENT_SETUP_MATCHES = "current_setup_matches"
    private const val DESTINATIONS = "destinations"
    private const val LOCATION_VALID = "location_valid"
    private const val PROPOSED_ITEM = "proposed_item"
    private const val ITEM_ID = "item_id"
    private const val ROWS = "rows"
    private const val QUANTITY = "quantity"
    private const val DETAIL_ID = "detail_id"
    private const val DEFINITION_ID = "definition_id"
    private const val CHOICE_ID = "choice_id"
    private const val CONVERSION = "conversion"
    private const val SOURCE = "source"
    private const val LABEL = "label"
    private const val DISPLAY = "display"
    private const val CHOICES = "choices"
    private const val MAPPING = "mapping"
    private const val CANDIDATES = "candidates"
    private const val DEFINITION = "definition"
    private const val SAME_IDENTITY = "same_identity"
    private const val SAME_LABEL = "same_label"
    private const val REQUIRES_CHOICE = "requires_choice"
    private const val KIND = "kind"
    private const val CONTROL = "control"
    private const val RECOMMENDED = "recommended"
    private const val RETIRED = "retired"
    private const val TARGET_UNIT = "target_unit"
    private const val PLACES = "places"
    private const val REVIEW = "review"
    private const val EXACT = "exact"
    private const val PROPOSED = "proposed"
    private const val ROUNDED = "rounded"
    private const val REQUIRES_CONFIRMATION = "requires_confirmation"
    private const val DECIMAL = "decimal"
    private const val UNIT = "unit"
    private const val JSON = "json"
    private const val ERROR = "error"
    private const val PATH = "path"
    /**
     * The exact top-level key set of a retained correction; with no optional keys allowed, any
     * extra or missing key fails.
     */
    private val REVIEW_FIELDS = setOf(
        BEFORE, SETUP, KIND_ID, SOURCE_SETUP, EDITOR_CONTEXT, FILE_IN, MAPPINGS,
        PROPOSAL, PROPOSED_ITEM, CURRENT_SETUP_MATCHES, DESTINATIONS, LOCATION_VALID,
    )

    /**
     * Setup is read before the Kind check and the proposal because proposal() looks up the
     * selected Kind with getValue, which only succeeds once the require on Kind membership has
     * passed.
     */
    fun decode(value: JsonElement): RetainedAddCorrection {
        val root = record(value, REVIEW_FIELDS, "retained Add correction")
        val before = RetainedAddDraftCodec.decodeItem(root.field(BEFORE))
        val proposedItem = RetainedAddDraftCodec.decodeItem(root.field(PROPOSED_ITEM))
        val setup = Setups.readSetup(objectValue(root.field(SETUP), "correction Setup"))
        // The source setup is only validated, not retained.
        Setups.readSetup(objectValue(root.field(SOURCE_SETUP), "correction source Setup"))
        val kindId = root.field(KIND_ID).stableId("Kind")
        require(setup.kinds.containsKey(KindId(kindId))) { "Invalid correction Kind" }
        // The editor context is parsed only to reject malformed input; nothing from it is kept.
        editorContext(root.field(EDITOR_CONTEXT))
        val fileIn = root.field(FILE_IN).nullableStableId("filing Item")
        val mappings = root.field(MAPPINGS).array().map { mapping(it) }
        val proposal = proposal(root.field(PROPOSAL), setup, kindId)
        val destinations = root.field(DESTINATIONS).array().map { destination(it) }
        val locationValid = root.field(LOCATION_VALID).bool()
        val currentSetupMatches = root.field(CURRENT_SETUP_MATCHES).bool()

        val mappingIds = mappings.map { it.detailId }
        // Rejects two mappings for one Detail: ids [A, A] give a list size of 2 but a set size of
        // 1.
        require(mappingIds.size == mappingIds.toSet().size) { "Invalid correction mappings" }
        // Together with the duplicate check this leaves exactly one mapping per row source, so the
        // single call below finds one match.
        require(mappingIds.toSet() == proposal.rows.map { it.source.id }.toSet()) {
            "Invalid correction mappings"
        }
        // List equality, so the rows must list the item's Details in the same order and count,
        // each equal to its source.
        require(proposal.rows.map { it.source } == before.fields.details) { "Invalid correction source Details" }
        proposal.rows.forEach { row ->
            val mapping = mappings.single { it.detailId == row.source.id }
            validateMapping(mapping, row)
        }
        require(proposal.itemId == before.id && proposedItem.id == before.id) { "Invalid correction Item" }
        require(proposal.kindId == kindId && proposedItem.kindId == kindId) { "Invalid correction Kind" }
        require(proposedItem.fileIn == fileIn) { "Invalid correction filing" }
        val destinationIds = destinations.map { it.id }
        require(destinationIds.toSet().size == destinationIds.size) { "Invalid correction destinations" }
        // A null fileIn matches a root destination whose id is null, so filing at the root with a
        // root destination listed needs locationValid true.
        require(locationValid == (fileIn in destinationIds)) {
            "Invalid correction location state"
        }
        // Once the current setup no longer matches, no destinations may be retained.
        require(currentSetupMatches || destinations.isEmpty()) { "Invalid stale correction destinations" }
        // Kinds are listed in the setup's metadata order; getValue throws if that order names a
        // Kind missing from the kinds map.
        val kinds = setup.metadata.kindOrder.map { id ->
            AddCorrectionKind(id.value, setup.kinds.getValue(id).label)
        }
        return RetainedAddCorrection(
            before, proposedItem, kinds, kindId, mappings, proposal.rows, fileIn, currentSetupMatches,
            destinations, locationValid,
        )
    }

    /**
     * The projection's fields are already typed, so there are no key or format checks here; the
     * cross-checks match the JSON path, and candidate definitions are compared with the setup's
     * DetailDefinition values directly.
     */
    fun decode(value: AddCorrectionProjection): RetainedAddCorrection {
        val review = value.review
        // getValue throws NoSuchElementException, not IllegalArgumentException, when the review's
        // Kind is absent from its setup.
        val kind = review.setup.kinds.getValue(KindId(review.kindId))
        val definitions = kind.details.associateBy { it.id }
        val rows = value.proposal.rows.map { row ->
            val source = RetainedItemDetail(
                row.source.id,
                row.source.definitionId,
                row.source.label,
                RetainedAddDraftCodec.detailValue(row.source.value),
                row.source.choices?.map { RetainedChoiceOption(it.id.value, it.label, it.retired) },
            )
            val choices = row.choices.map { RetainedChoiceOption(it.id.value, it.label, it.retired) }
            AddCorrectionRow(
                source,
                row.label,
                row.display,
                row.quantity,
                choices,
                row.candidates.map { candidate ->
                    require(definitions[candidate.definition.id] == candidate.definition) {
                        "Invalid correction candidate definition"
                    }
                    AddCorrectionCandidate(
                        targetDefinition(candidate.definition),
                        candidate.sameIdentity,
                        candidate.sameLabel,
                        candidate.requiresChoice,
                    )
                },
            )
        }
        val mappings = review.mappings.map { mapping(it) }
        val before = RetainedAddDraftCodec.item(review.before)
        val proposedItem = RetainedAddDraftCodec.item(value.proposedItem)
        val destinations = value.destinations.map {
            AddCorrectionDestination(it.id, it.path, it.kind)
        }
        require(value.proposal.itemId == before.id && proposedItem.id == before.id) {
            "Invalid correction Item"
        }
        require(value.proposal.kindId == review.kindId && proposedItem.kindId == review.kindId) {
            "Invalid correction Kind"
        }
        require(rows.map { it.source } == before.fields.details) {
            "Invalid correction source Details"
        }
        // Set equality makes every row have at least one mapping; the single call below also
        // throws when a Detail has two mappings.
        require(mappings.map { it.detailId }.toSet() == rows.map { it.source.id }.toSet()) {
            "Invalid correction mappings"
        }
        rows.forEach { row ->
            validateMapping(
                mappings.single { it.detailId == row.source.id },
                row,
            )
        }
        require(proposedItem.fileIn == review.fileIn) { "Invalid correction filing" }
        // Same rule as the JSON path, computed with any over the destinations; a null fileIn
        // matches the root destination.
        require(value.locationValid == destinations.any { it.id == review.fileIn }) {
            "Invalid correction location state"
        }
        require(value.currentSetupMatches || destinations.isEmpty()) {
            "Invalid stale correction destinations"
        }
        val kinds = review.setup.metadata.kindOrder.map { kindId ->
            AddCorrectionKind(kindId.value, review.setup.kinds.getValue(kindId).label)
        }
        return RetainedAddCorrection(
            before,
            proposedItem,
            kinds,
            review.kindId,
            mappings,
            rows,
            review.fileIn,
            value.currentSetupMatches,
            destinations,
            value.locationValid,
        )
    }

    /**
     * Writes all four keys, using JsonNull for absent values, so the output has the exact key set
     * that mapping() demands when read back.
     */
    fun encodeMapping(value: AddCorrectionMapping): JsonObject = JsonObject().apply {
        addProperty(DETAIL_ID, value.detailId)
        add(DEFINITION_ID, value.definitionId.json())
        add(CHOICE_ID, value.choiceId.json())
        add(CONVERSION, value.conversion?.conversion() ?: JsonNull.INSTANCE)
    }

    /**
     * Copies each field into the storage documents; the private mapping(CorrectionMappingDocument)
     * performs the reverse copy.
     */
    fun storageMapping(value: AddCorrectionMapping): CorrectionMappingDocument =
        CorrectionMappingDocument(
            value.detailId,
            value.definitionId,
            value.choiceId,
            value.conversion?.let { conversion ->
                CorrectionConversionDocument(
                    conversion.targetUnit,
                    conversion.places,
                    CorrectionConversionReviewDocument(
                        CorrectionNumberValueDocument(
                            conversion.review.source.decimal,
                            conversion.review.source.unit,
                        ),
                        conversion.review.targetUnit,
                        conversion.review.exact,
                        conversion.review.proposed,
                        conversion.review.rounded,
                        conversion.review.requiresConfirmation,
                    ),
                )
            },
        )

    /**
     * Converts the source value's JSON through DetailValues.convert, then reads the result with
     * the same validating parser used for stored reviews, so a fresh review and a stored one can
     * be compared with equality.
     */
    fun reviewConversion(
        source: AddCorrectionNumberValue,
        targetUnit: String,
        places: Int,
    ): AddCorrectionConversionReview =
        conversionReview(DetailValues.convert(source.numberValue(), targetUnit, places))

    /**
     * getValue is used on the selected Kind because decode has already required that the Kind
     * exists in this setup.
     */
    private fun proposal(
        value: JsonElement,
        setup: Setup,
        selectedKind: String,
    ): Proposal {
        val record = record(value, setOf(ITEM_ID, KIND_ID, ROWS), "Add correction proposal")
        // Keyed by the plain string id so candidates can be looked up with the id read from JSON.
        val targetDefinitions = setup.kinds.getValue(KindId(selectedKind)).details.associateBy { it.id.value }
        return Proposal(
            record.field(ITEM_ID).stableId("Item"),
            record.field(KIND_ID).stableId("Kind"),
            record.field(ROWS).array().map { row(it, targetDefinitions) },
        )
    }

    /**
     * The row's embedded mapping is parsed only to check its Detail id; the top-level mappings
     * list is the one decode keeps.
     */
    private fun row(
        value: JsonElement,
        targetDefinitions: Map<String, DetailDefinition>,
    ): AddCorrectionRow {
        val record = record(
            value,
            setOf(SOURCE, LABEL, DISPLAY, QUANTITY, CHOICES, MAPPING, CANDIDATES),
            "Add correction row",
        )
        val source = RetainedAddDraftCodec.decodeDetail(record.field(SOURCE))
        val mapping = mapping(record.field(MAPPING))
        require(mapping.detailId == source.id) { "Invalid correction row mapping" }
        val candidates = record.field(CANDIDATES).array().map { candidate(it, targetDefinitions) }
        // Rejects repeated candidate definitions: two candidates for Definition X give a set size
        // of 1 against a list size of 2.
        require(candidates.map { it.definition.id }.toSet().size == candidates.size) {
            "Invalid correction candidates"
        }
        return AddCorrectionRow(
            source,
            record.field(LABEL).text(),
            record.field(DISPLAY).text(),
            record.field(QUANTITY).nullableText(),
            record.field(CHOICES).array().map { choice(it) },
            candidates,
        )
    }

    /**
     * The candidate's definition must equal the converted setup definition with that id, so a
     * definition that differs from the current setup in any field is rejected.
     */
    private fun candidate(
        value: JsonElement,
        targetDefinitions: Map<String, DetailDefinition>,
    ): AddCorrectionCandidate {
        val record = record(
            value,
            setOf(DEFINITION, SAME_IDENTITY, SAME_LABEL, REQUIRES_CHOICE),
            "Add correction candidate",
        )
        val definition = definition(record.field(DEFINITION))
        val target = targetDefinitions[definition.id]
        require(target != null && targetDefinition(target) == definition) {
            "Invalid correction candidate definition"
        }
        return AddCorrectionCandidate(
            definition,
            record.field(SAME_IDENTITY).bool(),
            record.field(SAME_LABEL).bool(),
            record.field(REQUIRES_CHOICE).bool(),
        )
    }

    /**
     * The control is read first because it decides which optional key is allowed: quantity only
     * for Number and choices only for Choice.
     */
    private fun definition(value: JsonElement): AddCorrectionDefinition {
        val record = objectValue(value, "correction Definition")
        val control = when (record.field(CONTROL).text()) {
            "text" -> AddCorrectionControl.Text
            "number" -> AddCorrectionControl.Number
            "date" -> AddCorrectionControl.Date
            "boolean" -> AddCorrectionControl.BooleanValue
            "choice" -> AddCorrectionControl.Choice
            else -> throw IllegalArgumentException("Invalid correction Definition control")
        }
        // The later field reads make quantity required for Number and choices required for Choice,
        // where a JSON null quantity reads as null.
        val optional = when (control) {
            AddCorrectionControl.Number -> setOf(QUANTITY)
            AddCorrectionControl.Choice -> setOf(CHOICES)
            else -> emptySet<String>()
        }
        exact(
            record,
            setOf(ID, LABEL, CONTROL, RECOMMENDED, RETIRED),
            optional,
            "correction Definition",
        )
        return AddCorrectionDefinition(
            record.field(ID).stableId("Definition"),
            record.field(LABEL).text(),
            record.field(RECOMMENDED).bool(),
            record.field(RETIRED).bool(),
            control,
            if (control == AddCorrectionControl.Number) record.field(QUANTITY).nullableText() else null,
            if (control == AddCorrectionControl.Choice) {
                record.field(CHOICES).array().map { choice(it) }
            } else {
                emptyList()
            },
        )
    }

    /**
     * Maps a setup definition into the same shape that definition() produces, so candidates from
     * JSON and projections can be compared with equality.
     */
    private fun targetDefinition(value: DetailDefinition): AddCorrectionDefinition =
        AddCorrectionDefinition(
            value.id.value,
            value.label,
            value.recommended,
            value.retired,
            when (value.control) {
                DefinitionControl.Text -> AddCorrectionControl.Text
                DefinitionControl.Date -> AddCorrectionControl.Date
                DefinitionControl.Boolean -> AddCorrectionControl.BooleanValue
                is DefinitionControl.Number -> AddCorrectionControl.Number
                is DefinitionControl.Choice -> AddCorrectionControl.Choice
            },
            (value.control as? DefinitionControl.Number)?.quantity?.wireName,
            (value.control as? DefinitionControl.Choice)?.options.orEmpty().map {
                RetainedChoiceOption(it.id.value, it.label, it.retired)
            },
        )

    /**
     * A null definitionId leaves the Detail unmapped, and nothing else is checked; on the JSON
     * path mapping() already requires choice and conversion to be null in that case.
     */
    private fun validateMapping(mapping: AddCorrectionMapping, row: AddCorrectionRow) {
        val definitionId = mapping.definitionId
        if (definitionId == null) {
            return
        }
        // The mapped Definition must be exactly one of this row's candidates; none or several
        // throws.
        val definition = requireNotNull(row.candidates.singleOrNull { it.definition.id == definitionId }) {
            "Invalid correction mapping Definition"
        }.definition
        when (definition.control) {
            // A Number target takes no choice, needs a Number source, and may carry an optional
            // conversion.
            AddCorrectionControl.Number -> {
                require(mapping.choiceId == null) { "Invalid correction Number choice" }
                val value = row.source.value as? RetainedDetailValue.Number
                    ?: throw IllegalArgumentException("Invalid correction Number source")
                mapping.conversion?.let { conversion ->
                    val source = AddCorrectionNumberValue(value.decimal, value.unit)
                    // A stored conversion must match a fresh conversion of the source value.
                    require(
                        conversion.review.source == source &&
                            conversion.review ==
                            reviewConversion(source, conversion.targetUnit, conversion.places),
                    ) { "Invalid correction Number conversion" }
                }
            }
            // A Choice target takes no conversion and needs a Choice source value.
            AddCorrectionControl.Choice -> {
                require(mapping.conversion == null) { "Invalid correction Choice conversion" }
                val value = row.source.value as? RetainedDetailValue.Choice
                    ?: throw IllegalArgumentException("Invalid correction Choice source")
                // Without an explicit choice the source's own choice is kept: if the source holds
                // A and the mapping's choice is null, A must still exist in the target choices.
                val choiceId = mapping.choiceId ?: value.choiceId
                // If source choice A is retired, keeping A passes, but mapping to a different
                // retired choice B fails; a null retired flag counts as not retired.
                val choice = definition.choices.singleOrNull { it.id == choiceId }
                // A retired choice is only accepted when it is the source's own choice.
                require(
                    choice != null && (choice.retired != true || choiceId == value.choiceId),
                ) { "Invalid correction Choice" }
            }
            else -> require(mapping.choiceId == null && mapping.conversion == null) {
                "Invalid correction mapping value"
            }
        }
    }

    /**
     * retired may be omitted, giving a null flag rather than false.
     */
    private fun choice(value: JsonElement): RetainedChoiceOption {
        val record = record(value, setOf(ID, LABEL), setOf(RETIRED), "correction Choice")
        return RetainedChoiceOption(
            record.field(ID).stableId("Choice"),
            record.field(LABEL).text(),
            record.optional(RETIRED)?.bool(),
        )
    }

    /**
     * A null Definition means no target, so a choice or conversion without a Definition is
     * rejected.
     */
    private fun mapping(value: JsonElement): AddCorrectionMapping {
        val record = record(
            value,
            setOf(DETAIL_ID, DEFINITION_ID, CHOICE_ID, CONVERSION),
            "Add correction mapping",
        )
        val definitionId = record.field(DEFINITION_ID).nullableStableId("Definition")
        val choiceId = record.field(CHOICE_ID).nullableStableId("Choice")
        val conversion = record.field(CONVERSION).nullableObject()?.let { conversion(it) }
        require(definitionId != null || (choiceId == null && conversion == null)) {
            "Invalid correction mapping target"
        }
        return AddCorrectionMapping(
            record.field(DETAIL_ID).stableId("Detail"),
            definitionId,
            choiceId,
            conversion,
        )
    }

    /**
     * Field-by-field copy from storage documents; no checks happen here, and the projection decode
     * validates the result afterwards.
     */
    private fun mapping(value: CorrectionMappingDocument): AddCorrectionMapping =
        AddCorrectionMapping(
            value.detailId,
            value.definitionId,
            value.choiceId,
            value.conversion?.let { conversion ->
                AddCorrectionConversion(
                    conversion.targetUnit,
                    conversion.places,
                    AddCorrectionConversionReview(
                        AddCorrectionNumberValue(
                            conversion.review.source.decimal,
                            conversion.review.source.unit,
                        ),
                        conversion.review.targetUnit,
                        conversion.review.exact,
                        conversion.review.proposed,
                        conversion.review.rounded,
                        conversion.review.requiresConfirmation,
                    ),
                )
            },
        )

    /**
     * places must be a plain integer from 0 to 30 inclusive: 2 passes, while 31, 2.5 or -1 throw.
     */
    private fun conversion(value: JsonObject): AddCorrectionConversion {
        exact(value, setOf(TARGET_UNIT, PLACES, REVIEW), emptySet(), "Add correction conversion")
        val places = value.field(PLACES).intValue(0..30)
        val target = value.field(TARGET_UNIT).text()
        val review = conversionReview(value.field(REVIEW))
        // The review's target unit must equal the conversion's own target unit.
        require(review.targetUnit == target) {
            "Invalid correction conversion target"
        }
        return AddCorrectionConversion(target, places, review)
    }

    /**
     * Writes the same three keys that conversion() requires when reading.
     */
    private fun AddCorrectionConversion.conversion() = JsonObject().apply {
        addProperty(TARGET_UNIT, targetUnit)
        addProperty(PLACES, places)
        add(REVIEW, review.conversionReview())
    }

    /**
     * Every field is required; source must itself be a Number value object.
     */
    private fun conversionReview(value: JsonElement): AddCorrectionConversionReview {
        val record = record(
            value,
            setOf(SOURCE, TARGET_UNIT, EXACT, PROPOSED, ROUNDED, REQUIRES_CONFIRMATION),
            "Add correction conversion review",
        )
        return AddCorrectionConversionReview(
            number(record.field(SOURCE)),
            record.field(TARGET_UNIT).text(),
            record.field(EXACT).text(),
            record.field(PROPOSED).text(),
            record.field(ROUNDED).bool(),
            record.field(REQUIRES_CONFIRMATION).bool(),
        )
    }

    /**
     * Mirrors conversionReview(JsonElement), so encoding and re-reading yields an equal review.
     */
    private fun AddCorrectionConversionReview.conversionReview() = JsonObject().apply {
        add(SOURCE, source.numberValue())
        addProperty(TARGET_UNIT, targetUnit)
        addProperty(EXACT, exact)
        addProperty(PROPOSED, proposed)
        addProperty(ROUNDED, rounded)
        addProperty(REQUIRES_CONFIRMATION, requiresConfirmation)
    }

    /**
     * The control key must hold the literal text "number"; decimal stays as text and unit may be
     * null.
     */
    private fun number(value: JsonElement): AddCorrectionNumberValue {
        val record = record(value, setOf(CONTROL, DECIMAL, UNIT), "correction Number")
        require(record.field(CONTROL).text() == "number") { "Invalid correction Number control" }
        return AddCorrectionNumberValue(
            record.field(DECIMAL).text(),
            record.field(UNIT).nullableText(),
        )
    }

    /**
     * A null unit is written as JsonNull through json(), keeping the unit key present.
     */
    private fun AddCorrectionNumberValue.numberValue() = JsonObject().apply {
        addProperty(CONTROL, "number")
        addProperty(DECIMAL, decimal)
        add(UNIT, unit.json())
    }

    /**
     * id and kind are both null or both set; the null-id form is the root destination and must
     * have an empty path.
     */
    private fun destination(value: JsonElement): AddCorrectionDestination {
        val record = record(value, setOf(ID, PATH, KIND), "Add correction destination")
        val id = record.field(ID).nullableStableId("destination Item")
        val kind = record.field(KIND).nullableText()
        require((id == null) == (kind == null)) { "Invalid correction destination" }
        val path = record.field(PATH).array().map { it.text() }
        // For example, id null, kind null and path empty passes as the root, while id null with
        // path ["A"] is rejected.
        require(id != null || path.isEmpty()) { "Invalid correction root destination" }
        return AddCorrectionDestination(id, path, kind)
    }

    /**
     * Any present json text must decode through Wire.decode to a JSON object; error is only
     * type-checked as nullable text.
     */
    private fun editorContext(value: JsonElement) {
        val record = record(value, setOf(JSON, ERROR), "Add correction editor context")
        record.field(JSON).nullableText()?.let { require(Wire.decode(it).isJsonObject) {
            "Invalid correction editor state"
        } }
        record.field(ERROR).nullableText()
    }

    /**
     * Shortcut for records that allow no optional keys.
     */
    private fun record(value: JsonElement, required: Set<String>, context: String) =
        record(value, required, emptySet(), context)

    /**
     * Checks the object type first, so exact always receives a JsonObject.
     */
    private fun record(
        value: JsonElement,
        required: Set<String>,
        optional: Set<String>,
        context: String,
    ): JsonObject = objectValue(value, context).also { record ->
        exact(record, required, optional, context)
    }

    /**
     * Every required key must be present, and every present key must be required or optional: with
     * required {a, b} and optional {c}, {a, b, c} passes, while {a} or {a, b, d} fails.
     */
    private fun exact(
        record: JsonObject,
        required: Set<String>,
        optional: Set<String>,
        context: String,
    ) {
        val keys = record.keySet()
        require(keys.containsAll(required) && keys.all { it in required || it in optional }) {
            "Invalid $context fields"
        }
    }

    /**
     * Only an absent key throws; an explicit JSON null comes back as JsonNull so the nullable
     * helpers can accept it.
     */
    private fun JsonObject.field(name: String): JsonElement =
        get(name) ?: throw IllegalArgumentException("Missing Add correction field")

    private fun JsonObject.optional(name: String): JsonElement? = get(name)

    /**
     * Uses a generic context and is used by nullableObject.
     */
    private fun JsonElement.objectValue(): JsonObject =
        objectValue(this, "Add correction")

    private fun objectValue(value: JsonElement, context: String): JsonObject =
        if (value.isJsonObject) value.asJsonObject else throw IllegalArgumentException("Invalid $context object")

    private fun JsonElement.nullableObject(): JsonObject? =
        when {
            isJsonNull -> null
            else -> objectValue()
        }

    private fun JsonElement.array(): JsonArray =
        if (isJsonArray) asJsonArray else throw IllegalArgumentException("Invalid Add correction list")

    /**
     * Accepts only JSON strings; numbers and booleans are rejected even though Gson's asString
     * would otherwise turn them into text.
     */
    private fun JsonElement.text(): String =
        if (isJsonPrimitive && asJsonPrimitive.isString) asString
        else throw IllegalArgumentException("Invalid Add correction text")

    private fun JsonElement.nullableText(): String? = if (isJsonNull) null else text()

    private fun JsonElement.bool(): Boolean =
        if (isJsonPrimitive && asJsonPrimitive.isBoolean) asBoolean
        else throw IllegalArgumentException("Invalid Add correction flag")

    /**
     * Requires a JSON number spelled as a plain non-negative integer without a sign, leading zero,
     * decimal point or exponent, so 12 passes while 012, 1.0 and 1e1 fail.
     */
    private fun JsonElement.intValue(range: IntRange): Int {
        if (!(isJsonPrimitive && asJsonPrimitive.isNumber)) {
            throw IllegalArgumentException("Invalid Add correction number")
        }
        val spelling = asString
        if (!spelling.matches(Regex("0|[1-9][0-9]*"))) {
            throw IllegalArgumentException("Invalid Add correction number")
        }
        // toIntOrNull returns null for spellings beyond Int, such as 99999999999, which then
        // throws like an out-of-range value.
        return spelling.toIntOrNull()?.takeIf { it in range }
            ?: throw IllegalArgumentException("Invalid Add correction number")
    }

    /**
     * Identities are exactly 32 lowercase hexadecimal characters; uppercase letters or any other
     * length fail.
     */
    private fun JsonElement.stableId(kind: String): String =
        text().also { require(it.matches(Regex("[0-9a-f]{32}"))) { "Invalid correction $kind identity" } }

    private fun JsonElement.nullableStableId(kind: String): String? =
        if (isJsonNull) null else stableId(kind)

    /**
     * Turns a null String into JsonNull so optional keys are still written.
     */
    private fun String?.json(): JsonElement = this?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE

    /**
     * Holds the parsed proposal until decode checks its item and Kind ids against the before and
     * proposed items.
     */
    private data class Proposal(
        val itemId: String,
        val kindId: String,
        val rows: List<AddCorrectionRow>,
    )
}
