/*
 * Converts analysis drafts between Gson JSON trees and the AnalysisDraftDocument model, together
 * with their nested requests, refinements, conversation turns and proposals. Reading goes
 * decode(raw) to Wire.decode to decode(JsonObject), which pulls required keys through required()
 * and records which optional keys appeared. Writing goes encode to envelope to Store.encoded, and
 * envelope emits an optional key only when that record holds it, so a decoded draft re-encodes
 * with the same optional keys. Enums travel as fixed strings, and an unknown string or a missing
 * required key throws instead of falling back to a default.
 */
package com.norsarix.storage

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.Wire
import com.norsarix.reconciliation.toWire
import java.util.Base64

object AnalysisDraftCodec {
    /**
     * Key names are shared by decoding and encoding, so renaming one changes the stored format in
     * both directions.
     */
    private const val ITEMS = "items"
    private const val SOURCE_BASE64 = "source_base64"
    private const val REQUEST = "request"
    private const val IMAGE_BASE64 = "image_base64"
    private const val PARENT_ID = "parent_id"
    private const val BATCH_ID = "batch_id"
    private const val FIRST_ONLY = "first_only"
    private const val REFINE_TEXT = "refine_text"
    private const val REFINEMENT = "refinement"
    private const val ORIGIN_JSON = "origin_json"
    private const val FIELDS = "fields"
    private const val CONFLICTS = "conflicts"
    private const val PHOTO = "photo"
    private const val SOURCE_SETUP = "source_setup"
    private const val HISTORY = "history"
    private const val ID = "id"
    private const val STATUS = "status"
    private const val PREPARED = "prepared"
    private const val RESULT_JSON = "result_json"
    private const val ERROR = "error"
    private const val ACTION = "action"
    private const val ROLE = "role"
    private const val CONTENT = "content"
    private const val MESSAGE = "message"

    /**
     * The key set must match exactly, so an extra or missing key throws IllegalArgumentException;
     * parent_id must be present but may be JSON null, which gives a null parentId.
     */
    fun request(value: JsonObject): AnalysisRequest {
        require(value.keySet() == setOf(IMAGE_BASE64, PARENT_ID))
        return AnalysisRequest(
            required(value, IMAGE_BASE64).asString,
            required(value, PARENT_ID).asNullableString(),
        )
    }

    /**
     * Uses the same exact-key rule as request(), adding history, a list of role/content objects
     * read by turn(), and a message string.
     */
    fun refinementRequest(value: JsonObject): AnalysisRefinementRequest {
        require(value.keySet() == setOf(IMAGE_BASE64, PARENT_ID, HISTORY, MESSAGE))
        return AnalysisRefinementRequest(
            required(value, IMAGE_BASE64).asString,
            required(value, PARENT_ID).asNullableString(),
            required(value, HISTORY).asJsonArray.map { it.asJsonObject.turn() },
            required(value, MESSAGE).asString,
        )
    }

    /**
     * A top level that is not a JSON object throws from asJsonObject before any field is read.
     */
    fun decode(raw: String): AnalysisDraftDocument = decode(Wire.decode(raw).asJsonObject)

    fun decode(value: JsonObject): AnalysisDraftDocument {
        // Remembers which optional keys were present so encoding writes back the same shape.
        val optional = buildSet<AnalysisOptionalField> {
            if (value.has(SOURCE_BASE64)) add(AnalysisOptionalField.SourceImage)
            if (value.has(ITEMS)) add(AnalysisOptionalField.Items)
            if (value.has(BATCH_ID)) add(AnalysisOptionalField.Batch)
            if (value.has(FIRST_ONLY)) add(AnalysisOptionalField.FirstOnly)
            if (value.has(REFINE_TEXT)) add(AnalysisOptionalField.RefinementText)
            if (value.has(REFINEMENT)) add(AnalysisOptionalField.Refinement)
            if (value.has(HISTORY)) add(AnalysisOptionalField.History)
        }
        // When an optional key is absent, firstOnly falls back to false, refinementText to empty
        // text and history to an empty list, while itemHandles, batchId, sourceImageBase64 and
        // refinement stay null.
        return AnalysisDraftDocument(
            action = required(value, ACTION).asString.action(),
            request = request(required(value, REQUEST).asJsonObject),
            status = required(value, STATUS).asString.status(),
            prepared = required(value, PREPARED).asBoolean,
            resultJson = required(value, RESULT_JSON).asNullableString(),
            error = required(value, ERROR).asNullableString(),
            sourceSetup = Setups.readSetup(required(value, SOURCE_SETUP).asJsonObject),
            sourceImageBase64 = value.get(SOURCE_BASE64)?.asNullableString(),
            itemHandles = value.get(ITEMS)?.asJsonArray?.map { it.asString },
            batchId = value.get(BATCH_ID)?.asNullableString(),
            firstOnly = value.get(FIRST_ONLY)?.asBoolean ?: false,
            refinementText = value.get(REFINE_TEXT)?.asString.orEmpty(),
            refinement = value.get(REFINEMENT)?.let { it.asJsonObject.refinement() },
            history = value.get(HISTORY)?.asJsonArray?.map { it.asJsonObject.turn() }.orEmpty(),
            optionalFields = optional,
        )
    }

    /**
     * Builds the tree with envelope() and hands it to Store.encoded for the stored text.
     */
    fun encode(value: AnalysisDraftDocument): String = Store.encoded(envelope(value))

    fun envelope(value: AnalysisDraftDocument): JsonObject = JsonObject().apply {
        addProperty(ACTION, value.action.wireName())
        add(REQUEST, requestEnvelope(value.request))
        addProperty(STATUS, value.status.wireName())
        addProperty(PREPARED, value.prepared)
        // A null resultJson or error is written as JSON null rather than dropped, because decode()
        // requires both keys to be present.
        add(RESULT_JSON, value.resultJson.asJson())
        add(ERROR, value.error.asJson())
        add(SOURCE_SETUP, value.sourceSetup.toWire())
        // Each optional key is written only when its flag is in optionalFields, whether or not the
        // value is null, so a source_base64 read as JSON null is written back as JSON null.
        if (AnalysisOptionalField.SourceImage in value.optionalFields) add(SOURCE_BASE64, value.sourceImageBase64.asJson())
        // If the Items flag is set but there are no handles, an empty array is written, which
        // decodes back as an empty list rather than null.
        if (AnalysisOptionalField.Items in value.optionalFields) add(ITEMS, JsonArray().apply { value.itemHandles.orEmpty().forEach { add(it) } })
        if (AnalysisOptionalField.Batch in value.optionalFields) add(BATCH_ID, value.batchId.asJson())
        if (AnalysisOptionalField.FirstOnly in value.optionalFields) addProperty(FIRST_ONLY, value.firstOnly)
        if (AnalysisOptionalField.RefinementText in value.optionalFields) addProperty(REFINE_TEXT, value.refinementText)
        // The key also needs a non-null refinement; decode() reads this key with asJsonObject, so
        // it could not accept a JSON null here.
        if (AnalysisOptionalField.Refinement in value.optionalFields) value.refinement?.let { add(REFINEMENT, refinementEnvelope(it)) }
        if (AnalysisOptionalField.History in value.optionalFields) add(HISTORY, turns(value.history))
    }

    /**
     * Each array element must be a JSON object, and the result keeps the array order.
     */
    fun proposals(values: JsonArray): List<AnalysisProposal> = values.map { element ->
        val value = element.asJsonObject
        // After the two optional keys are removed, the remainder must be exactly fields, conflicts
        // and photo. For example, {fields, conflicts, photo, origin_json} passes, but an element
        // without photo or with any other key throws IllegalArgumentException.
        require(value.keySet() - setOf(ORIGIN_JSON, SOURCE_SETUP) == setOf(FIELDS, CONFLICTS, PHOTO))
        // photo is base64-decoded into bytes, so malformed base64 throws, and source_setup, when
        // present, must be an object.
        AnalysisProposal(
            AddDraftCodec.item(required(value, FIELDS).asJsonObject, "0".repeat(32)).editableFields(),
            AddDraftCodec.conflicts(required(value, CONFLICTS).asJsonArray),
            Base64.getDecoder().decode(required(value, PHOTO).asString),
            value.get(SOURCE_SETUP)?.asJsonObject?.let(Setups::readSetup),
            value.get(ORIGIN_JSON)?.asNullableString(),
        )
    }

    /**
     * Writes every key unconditionally, matching the required() reads in refinement().
     */
    fun refinementEnvelope(value: AnalysisRefinementDocument): JsonObject = JsonObject().apply {
        addProperty(ID, value.id)
        add(REQUEST, refinementRequestEnvelope(value.request))
        addProperty(STATUS, value.status.wireName())
        add(RESULT_JSON, value.resultJson.asJson())
        add(ERROR, value.error.asJson())
        add(SOURCE_SETUP, value.sourceSetup.toWire())
    }

    /**
     * This is the reverse of refinementEnvelope; the nested request goes through
     * refinementRequest() and its exact-key check.
     */
    private fun JsonObject.refinement(): AnalysisRefinementDocument = AnalysisRefinementDocument(
        required(this, ID).asString,
        refinementRequest(required(this, REQUEST).asJsonObject),
        required(this, STATUS).asString.refinementStatus(),
        required(this, RESULT_JSON).asNullableString(),
        required(this, ERROR).asNullableString(),
        Setups.readSetup(required(this, SOURCE_SETUP).asJsonObject),
    )

    private fun requestEnvelope(value: AnalysisRequest): JsonObject = Store.obj(IMAGE_BASE64 to value.imageBase64, PARENT_ID to value.parentId)
    private fun refinementRequestEnvelope(value: AnalysisRefinementRequest): JsonObject = Store.obj(IMAGE_BASE64 to value.imageBase64, PARENT_ID to value.parentId, HISTORY to turns(value.history), MESSAGE to value.message)
    /**
     * Unlike the request parsers, this does not check the key set, so extra keys in a turn are
     * ignored; only role and content are read.
     */
    private fun JsonObject.turn(): AnalysisTurn = AnalysisTurn(
        when (required(this, ROLE).asString) {
            "user" -> AnalysisTurnRole.User
            "assistant" -> AnalysisTurnRole.Assistant
            else -> throw IllegalArgumentException("Invalid analysis turn role")
        },
        required(this, CONTENT).asString,
    )
    /**
     * This is the inverse of turn(), and any role other than User is written as assistant.
     */
    private fun turns(values: List<AnalysisTurn>): JsonArray = JsonArray().apply { values.forEach { add(Store.obj(ROLE to (if (it.role == AnalysisTurnRole.User) "user" else "assistant"), CONTENT to it.content)) } }
    private fun String.action(): AnalysisAction = when (this) {
        "Analyze" -> AnalysisAction.Analyze
        "Placement" -> AnalysisAction.Placement
        else -> throw IllegalArgumentException("Invalid analysis action")
    }
    /**
     * Any action other than Analyze is written as Placement, and action() accepts both names back.
     */
    private fun AnalysisAction.wireName(): String = if (this == AnalysisAction.Analyze) "Analyze" else "Placement"
    private fun String.status(): AnalysisStatus = when (this) {
        "pending" -> AnalysisStatus.Pending
        "ready" -> AnalysisStatus.Ready
        "needs_attention" -> AnalysisStatus.NeedsAttention
        else -> throw IllegalArgumentException("Invalid analysis status")
    }
    /**
     * Produces the exact strings status() accepts, so statuses round-trip.
     */
    private fun AnalysisStatus.wireName(): String = when (this) {
        AnalysisStatus.Pending -> "pending"
        AnalysisStatus.Ready -> "ready"
        AnalysisStatus.NeedsAttention -> "needs_attention"
    }
    /**
     * Accepts the same strings as status() plus applied, which exists only for refinements.
     */
    private fun String.refinementStatus(): AnalysisRefinementStatus = when (this) {
        "pending" -> AnalysisRefinementStatus.Pending
        "ready" -> AnalysisRefinementStatus.Ready
        "needs_attention" -> AnalysisRefinementStatus.NeedsAttention
        "applied" -> AnalysisRefinementStatus.Applied
        else -> throw IllegalArgumentException("Invalid refinement status")
    }
    private fun AnalysisRefinementStatus.wireName(): String = when (this) {
        AnalysisRefinementStatus.Pending -> "pending"
        AnalysisRefinementStatus.Ready -> "ready"
        AnalysisRefinementStatus.NeedsAttention -> "needs_attention"
        AnalysisRefinementStatus.Applied -> "applied"
    }
    /**
     * A missing key throws IllegalStateException through checkNotNull, while a key present with
     * JSON null passes and is handled by the caller.
     */
    private fun required(value: JsonObject, name: String): JsonElement = checkNotNull(value.get(name)) { "Missing analysis field" }
    /**
     * Turns JSON null into Kotlin null; every other value goes through asString.
     */
    private fun JsonElement.asNullableString(): String? = if (isJsonNull) null else asString
    /**
     * This is the inverse of asNullableString, so a null string is stored as JSON null and reads
     * back as null.
     */
    private fun String?.asJson(): JsonElement = this?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE
}
