/*
 * Converts Add correction documents and their Detail mappings to and from Gson JSON objects.
 * Encoding builds nested objects with Store.obj, hands the before item to AddDraftCodec and each
 * Setup to toWire. Decoding demands that every object carry exactly its expected key set, then
 * rejects mappings that repeat a detailId, and throws on malformed input rather than skipping
 * fields. projection starts from the encoded review document and appends proposal, destination and
 * validity fields, so its output is a superset of what document writes.
 */
package com.norsarix.storage

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norsarix.reconciliation.CorrectionProjectionCodec
import com.norsarix.reconciliation.CorrectionProposal
import com.norsarix.reconciliation.InventoryProjectionCodec
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.toWire

object AddCorrectionCodec {
    /**
     * The encoder and decoder share these key names, so renaming one changes the stored format and
     * JSON written under the old name will no longer decode.
     */
    private const val BEFORE = "before"
    private const val SETUP = "setup"
    private const val KIND_ID = "kind_id"
    private const val SOURCE_SETUP = "source_setup"
    private const val EDITOR_CONTEXT = "editor_context"
    private const val FILE_IN = "file_in"
    private const val MAPPINGS = "mappings"
    private const val DETAIL_ID = "detail_id"
    private const val DEFINITION_ID = "definition_id"
    private const val CHOICE_ID = "choice_id"
    private const val CONVERSION = "conversion"
    private const val TARGET_UNIT = "target_unit"
    private const val PLACES = "places"
    private const val REVIEW = "review"
    private const val SOURCE = "source"
    private const val CONTROL = "control"
    private const val DECIMAL = "decimal"
    private const val UNIT = "unit"
    private const val EXACT = "exact"
    private const val PROPOSED = "proposed"
    private const val ROUNDED = "rounded"
    private const val REQUIRES_CONFIRMATION = "requires_confirmation"
    private const val JSON = "json"
    private const val ERROR = "error"
    private const val PROPOSAL = "proposal"
    private const val PROPOSED_ITEM = "proposed_item"
    private const val CURRENT_SETUP_MATCHES = "current_setup_matches"
    private const val DESTINATIONS = "destinations"
    private const val LOCATION_VALID = "location_valid"

    /**
     * decode checks for exactly these seven top-level keys, so any key added or removed here must
     * also change in decode's expected set.
     */
    fun document(value: AddCorrectionDocument): JsonObject = Store.obj(
        BEFORE to AddDraftCodec.envelopeItem(value.before),
        SETUP to value.setup.toWire(),
        KIND_ID to value.kindId,
        SOURCE_SETUP to value.sourceSetup.toWire(),
        EDITOR_CONTEXT to Store.obj(JSON to value.editorContext.json, ERROR to value.editorContext.error),
        FILE_IN to value.fileIn,
        MAPPINGS to mappings(value.mappings)
    )

    fun decode(value: JsonObject): AddCorrectionDocument {
        // The key sets must be equal, so extra keys are rejected rather than ignored. For example,
        // output from projection carries a proposal key and therefore fails here.
        if (value.keySet() != setOf(
                BEFORE, SETUP, KIND_ID, SOURCE_SETUP, EDITOR_CONTEXT, FILE_IN, MAPPINGS
            )
        ) throw IllegalArgumentException("Invalid Add correction document")
        // The editor context must hold exactly json and error, and either may be JSON null.
        val editor = value.required(EDITOR_CONTEXT).asJsonObject
        if (editor.keySet() != setOf(JSON, ERROR)) {
            throw IllegalArgumentException("Invalid Add correction editor context")
        }
        val decoded = AddCorrectionDocument(
            before = AddDraftCodec.decodeItem(value.required(BEFORE).asJsonObject),
            setup = Setups.readSetup(value.required(SETUP).asJsonObject),
            kindId = value.required(KIND_ID).asString,
            sourceSetup = Setups.readSetup(value.required(SOURCE_SETUP).asJsonObject),
            editorContext = AddEditorContext(
                json = editor.required(JSON).nullableText(),
                error = editor.required(ERROR).nullableText()
            ),
            fileIn = value.required(FILE_IN).nullableText(),
            mappings = value.required(MAPPINGS).asJsonArray.map { decodeMapping(it.asJsonObject) }
        )
        // This runs only after every mapping has decoded, so a malformed mapping fails before
        // duplicates are checked. For example, detail ids a, b, a give a set of size 2 against 3
        // mappings and are rejected.
        if (decoded.mappings.map(CorrectionMappingDocument::detailId).toSet().size != decoded.mappings.size) {
            throw IllegalArgumentException("Add correction repeats a Detail mapping")
        }
        return decoded
    }

    /**
     * The proposal's default mappings go through decodeMapping, so they face the same key checks
     * as stored ones. The duplicate-detail check in decode is not applied here.
     */
    fun defaultMappings(proposal: CorrectionProposal): List<CorrectionMappingDocument> =
        CorrectionProjectionCodec.defaultMappings(proposal).map { decodeMapping(it.asJsonObject) }

    /**
     * definitionId and choiceId may be JSON null. A null conversion means no unit conversion;
     * otherwise decodeConversion reads it.
     */
    fun decodeMapping(value: JsonObject): CorrectionMappingDocument {
        if (value.keySet() != setOf(DETAIL_ID, DEFINITION_ID, CHOICE_ID, CONVERSION)) {
            throw IllegalArgumentException("Choose a complete Detail mapping.")
        }
        return CorrectionMappingDocument(
            detailId = value.required(DETAIL_ID).asString,
            definitionId = value.required(DEFINITION_ID).nullableText(),
            choiceId = value.required(CHOICE_ID).nullableText(),
            conversion = value.required(CONVERSION).nullableObject()?.let(::decodeConversion)
        )
    }

    /**
     * This is the inverse of decodeMapping and writes all four keys, passing a missing conversion
     * on as null.
     */
    fun mapping(value: CorrectionMappingDocument): JsonObject = Store.obj(
        DETAIL_ID to value.detailId,
        DEFINITION_ID to value.definitionId,
        CHOICE_ID to value.choiceId,
        CONVERSION to value.conversion?.let(::conversion)
    )

    /**
     * The array keeps the list's order.
     */
    fun mappings(values: List<CorrectionMappingDocument>): JsonArray = JsonArray().also { array ->
        values.forEach { array.add(mapping(it)) }
    }

    /**
     * The review and its source number are nested objects, and each level is checked for an exact
     * key set before any value is read.
     */
    private fun decodeConversion(value: JsonObject): CorrectionConversionDocument {
        if (value.keySet() != setOf(TARGET_UNIT, PLACES, REVIEW)) {
            throw IllegalArgumentException("Invalid correction conversion")
        }
        val review = value.required(REVIEW).asJsonObject
        if (review.keySet() != setOf(
                SOURCE, TARGET_UNIT, EXACT, PROPOSED, ROUNDED, REQUIRES_CONFIRMATION
            )
        ) throw IllegalArgumentException("Invalid correction conversion review")
        val source = review.required(SOURCE).asJsonObject
        // The source control must be the literal "number". For example, a source with control
        // "text" fails even when its keys are correct.
        if (source.keySet() != setOf(CONTROL, DECIMAL, UNIT) || source.required(CONTROL).asString != "number") {
            throw IllegalArgumentException("Invalid correction Number")
        }
        // The decimal, exact and proposed values stay strings exactly as stored and are not parsed
        // here. places must be readable as an Int.
        return CorrectionConversionDocument(
            targetUnit = value.required(TARGET_UNIT).asString,
            places = value.required(PLACES).asInt,
            review = CorrectionConversionReviewDocument(
                source = CorrectionNumberValueDocument(
                    decimal = source.required(DECIMAL).asString,
                    unit = source.required(UNIT).nullableText()
                ),
                targetUnit = review.required(TARGET_UNIT).asString,
                exact = review.required(EXACT).asString,
                proposed = review.required(PROPOSED).asString,
                rounded = review.required(ROUNDED).asBoolean,
                requiresConfirmation = review.required(REQUIRES_CONFIRMATION).asBoolean
            )
        )
    }

    /**
     * This always writes control "number", which decodeConversion demands when reading it back.
     */
    private fun conversion(value: CorrectionConversionDocument): JsonObject = Store.obj(
        TARGET_UNIT to value.targetUnit,
        PLACES to value.places,
        REVIEW to Store.obj(
            SOURCE to Store.obj(
                CONTROL to "number",
                DECIMAL to value.review.source.decimal,
                UNIT to value.review.source.unit
            ),
            TARGET_UNIT to value.review.targetUnit,
            EXACT to value.review.exact,
            PROPOSED to value.review.proposed,
            ROUNDED to value.review.rounded,
            REQUIRES_CONFIRMATION to value.review.requiresConfirmation
        )
    )

    /**
     * The extra fields are added to the object built by document, so the review part matches the
     * stored layout key for key.
     */
    fun projection(value: AddCorrectionProjection): JsonObject = document(value.review).also { json ->
        json.add(PROPOSAL, CorrectionProjectionCodec.proposal(value.proposal))
        json.add(PROPOSED_ITEM, AddDraftCodec.envelopeItem(value.proposedItem))
        json.addProperty(CURRENT_SETUP_MATCHES, value.currentSetupMatches)
        json.add(DESTINATIONS, InventoryProjectionCodec.locations(value.destinations))
        json.addProperty(LOCATION_VALID, value.locationValid)
    }

    /**
     * A key that holds JSON null counts as present. Only an absent key fails here.
     */
    private fun JsonObject.required(name: String): JsonElement =
        checkNotNull(get(name)) { "Missing Add correction field" }

    /**
     * JSON null becomes Kotlin null. Any other element goes through asString, so objects and
     * arrays fail.
     */
    private fun JsonElement.nullableText(): String? = if (isJsonNull) null else asString

    private fun JsonElement.nullableObject(): JsonObject? = if (isJsonNull) null else asJsonObject
}
