/*
 * Converts AI requests, conversation turns, results, access states and failure codes between
 * Kotlin models and Gson JSON trees. Decoding is strict: `record` demands an exact key set, and
 * small typed readers reject any wrong JSON type by throwing IllegalArgumentException through
 * `invalid`. Encoders write the same key names the decoders require, with absent ids sent as
 * explicit JSON null. Source setups are handed to `Setups.readSetup` and `toWire`. `decodeFailure`
 * is the one lenient path and returns null instead of throwing.
 */
package com.norsarix.app.ai

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.toWire

object AiHttpCodec {
    /**
     * parent_id is always written, as JSON null when missing, because `decodeRequest` requires the
     * key. history and message are left out when empty or null, since decoding treats them as
     * optional.
     */
    fun encodeRequest(request: AiRequest): JsonObject = JsonObject().apply {
        addProperty("image_base64", request.imageBase64)
        add("parent_id", request.parentId?.let(::JsonPrimitive) ?: JsonNull.INSTANCE)
        if (request.history.isNotEmpty()) {
            add("history", encodeTurns(request.history))
        }
        request.message?.let { addProperty("message", it) }
    }

    fun decodeRequest(value: JsonObject): AiRequest {
        // A request with any key beyond these four is rejected, as is one missing image_base64 or
        // parent_id.
        val data = record(value, setOf("image_base64", "parent_id"), setOf("history", "message"))
        // A missing history becomes an empty list through `decodeTurns(null)`. An absent message
        // becomes null, but a message present as JSON null throws, because `text` rejects null.
        return AiRequest(
            imageBase64 = text(field(data, "image_base64")),
            parentId = nullableText(field(data, "parent_id")),
            history = decodeTurns(data["history"]?.array),
            message = data["message"]?.let(::text),
        )
    }

    /**
     * Roles are written as the lowercase strings that `decodeTurns` maps back.
     */
    fun encodeTurns(turns: List<AiTurn>): JsonArray = JsonArray().apply {
        turns.forEach { turn ->
            add(
                JsonObject().apply {
                    addProperty(
                        "role",
                        when (turn.role) {
                            AiRole.User -> "user"
                            AiRole.Assistant -> "assistant"
                        },
                    )
                    addProperty("content", turn.content)
                },
            )
        }
    }

    /**
     * Each turn must have exactly role and content. Any role other than "user" or "assistant"
     * throws.
     */
    fun decodeTurns(value: JsonArray?): List<AiTurn> = value?.map { element ->
        val turn = record(element, setOf("role", "content"))
        AiTurn(
            role = when (text(field(turn, "role"))) {
                "user" -> AiRole.User
                "assistant" -> AiRole.Assistant
                else -> invalid()
            },
            content = text(field(turn, "content")),
        )
    }.orEmpty()

    /**
     * Parses the bytes with `AiJson.decode` and then applies the object overload.
     */
    fun decodeResult(action: AiAction, bytes: ByteArray): AiResult =
        decodeResult(action, AiJson.decode(bytes))

    fun decodeResult(action: AiAction, value: JsonObject): AiResult {
        // Both keys are required whatever the action is. Only the shape of each suggestion element
        // depends on the action.
        val root = record(value, setOf("suggestions", "source_setup"))
        val setup = Setups.readSetup(objectValue(field(root, "source_setup")))
        // Placement expects wrapped elements such as
        // {"parent_id":null,"parent_path":"...","item":{...}}. Analyze, Refine and Crop expect
        // bare suggestion objects.
        return if (action == AiAction.Placement) AiResult.Placements(
            suggestions = array(field(root, "suggestions")).map { element ->
                record(element, setOf("parent_id", "parent_path", "item")).let { placement ->
                    AiPlacement(
                        parentId = nullableText(field(placement, "parent_id")),
                        parentPath = text(field(placement, "parent_path")),
                        item = suggestion(field(placement, "item")),
                    )
                }
            },
            sourceSetup = setup,
        ) else AiResult.Suggestions(
            suggestions = array(field(root, "suggestions")).map { element -> suggestion(element) },
            sourceSetup = setup,
        )
    }

    /**
     * The element shape is chosen by the result subtype, not by an action, so Placements yields
     * wrapped elements that `decodeResult` reads only with AiAction.Placement.
     */
    fun encodeResult(result: AiResult): JsonObject = JsonObject().apply {
        add("suggestions", JsonArray().apply {
            when (result) {
                is AiResult.Suggestions -> result.suggestions.forEach { add(suggestion(it)) }
                is AiResult.Placements -> result.suggestions.forEach { placement ->
                    add(
                        JsonObject().apply {
                            // Written as explicit null because the decoder requires parent_id on
                            // every placement.
                            add("parent_id", placement.parentId?.let(::JsonPrimitive) ?: JsonNull.INSTANCE)
                            addProperty("parent_path", placement.parentPath)
                            add("item", suggestion(placement.item))
                        },
                    )
                }
            }
        })
        add("source_setup", result.sourceSetup.toWire())
    }

    fun decodeAccess(bytes: ByteArray): AiAccess {
        // The body must be an object whose only key is state. An unknown state string throws.
        val state = text(field(record(AiJson.decode(bytes), setOf("state")), "state"))
        return when (state) {
            "available" -> AiAccess.Available
            "cloud_inventory_required" -> AiAccess.CloudInventoryRequired
            "entitlement_required" -> AiAccess.EntitlementRequired
            else -> invalid()
        }
    }

    /**
     * Malformed bytes, a missing or non-string code, and any error thrown inside are all turned
     * into null by `runCatching`. Codes that are not listed also give null.
     */
    fun decodeFailure(bytes: ByteArray): AiFailureCode? = runCatching {
        // The `text` extension calls `invalid` when code is absent, and `runCatching` catches
        // that.
        when (AiJson.decode(bytes)["code"].text) {
            "ai_cloud_inventory_required" -> AiFailureCode.CloudInventoryRequired
            "ai_entitlement_required" -> AiFailureCode.EntitlementRequired
            "ai_entitlement_unavailable" -> AiFailureCode.EntitlementUnavailable
            "ai_request_invalid" -> AiFailureCode.RequestInvalid
            "identity_unbound" -> AiFailureCode.IdentityUnbound
            "identity_conflict" -> AiFailureCode.IdentityConflict
            "ai_model_unavailable" -> AiFailureCode.ModelUnavailable
            "person_deleted" -> AiFailureCode.PersonDeleted
            else -> null
        }
    }.getOrNull()

    /**
     * Inverse of the overload below. Only these four capitalized names are accepted, and any other
     * stored value throws.
     */
    fun storedAction(value: String): AiAction = when (value) {
        "Analyze" -> AiAction.Analyze
        "Placement" -> AiAction.Placement
        "Refine" -> AiAction.Refine
        "Crop" -> AiAction.Crop
        else -> invalid()
    }

    fun storedAction(action: AiAction): String = when (action) {
        AiAction.Analyze -> "Analyze"
        AiAction.Placement -> "Placement"
        AiAction.Refine -> "Refine"
        AiAction.Crop -> "Crop"
    }

    /**
     * Public entry to the private `bounds` reader, with the same exact-key and finite-number
     * checks.
     */
    fun decodeBounds(value: JsonElement): AiBounds = bounds(value)

    fun encodeBounds(bounds: AiBounds): JsonObject = JsonObject().apply {
        addProperty("left", bounds.left)
        addProperty("top", bounds.top)
        addProperty("right", bounds.right)
        addProperty("bottom", bounds.bottom)
    }

    /**
     * description is optional and may be JSON null. Every other listed key is required, and
     * kind_id must pass `stableId`.
     */
    private fun suggestion(value: JsonElement): AiSuggestion {
        val data = record(
            value,
            setOf("name", "kind_id", "attributes", "confidence", "reasoning", "bounds"),
            setOf("description"),
        )
        return AiSuggestion(
            name = text(field(data, "name")),
            kindId = stableId(field(data, "kind_id")),
            description = data["description"]?.let(::nullableText),
            attributes = array(field(data, "attributes")).map { element ->
                record(element, setOf("name", "value")).let { attribute ->
                    AiAttribute(text(field(attribute, "name")), text(field(attribute, "value")))
                }
            },
            confidence = decimal(field(data, "confidence")),
            reasoning = text(field(data, "reasoning")),
            bounds = bounds(field(data, "bounds")),
        ).also {
            // These checks run after construction, so a failure here throws
            // IllegalArgumentException from `require` rather than the "Invalid AI contract"
            // message.
            require(it.name.isNotBlank())
            // Confidence 1.2 or -0.1 is rejected, while 0.0 and 1.0 pass.
            require(it.confidence in 0.0..1.0)
        }
    }

    /**
     * Key names mirror the decoder. description is left out when null rather than written as null.
     */
    private fun suggestion(item: AiSuggestion): JsonObject = JsonObject().apply {
        addProperty("name", item.name)
        addProperty("kind_id", item.kindId)
        item.description?.let { addProperty("description", it) }
        add("attributes", JsonArray().apply {
            item.attributes.forEach { attribute ->
                add(JsonObject().apply {
                    addProperty("name", attribute.name)
                    addProperty("value", attribute.value)
                })
            }
        })
        addProperty("confidence", item.confidence)
        addProperty("reasoning", item.reasoning)
        add("bounds", encodeBounds(item.bounds))
    }

    /**
     * Each coordinate only has to be a finite number. The relation between the coordinates is not
     * checked here.
     */
    private fun bounds(value: JsonElement): AiBounds = record(value, setOf("left", "top", "right", "bottom")).let {
        AiBounds(decimal(field(it, "left")), decimal(field(it, "top")), decimal(field(it, "right")), decimal(field(it, "bottom")))
    }

    /**
     * For example, with required {"name","value"}, an object with an extra key "unit" throws, and
     * so does one without "value".
     */
    private fun record(element: JsonElement, required: Set<String>, optional: Set<String> = emptySet()): JsonObject {
        val value = objectValue(element)
        // Both conditions are needed. `containsAll` catches missing keys, and `all` catches keys
        // listed in neither set.
        require(value.keySet().containsAll(required) && value.keySet().all { it in required || it in optional })
        return value
    }

    /**
     * A missing element is treated as invalid instead of being returned as null.
     */
    private val JsonElement?.array: JsonArray get() = array(this ?: invalid())
    private fun objectValue(element: JsonElement): JsonObject = element.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: invalid()
    private fun array(element: JsonElement): JsonArray = element.takeIf(JsonElement::isJsonArray)?.asJsonArray ?: invalid()
    private fun field(value: JsonObject, name: String): JsonElement = value[name] ?: invalid()
    /**
     * This lets `decodeFailure` read a code that may be absent without a null check.
     */
    private val JsonElement?.text: String get() = text(this ?: invalid())
    /**
     * Only JSON strings pass. The number 5 is rejected rather than turned into "5" by Gson's
     * `asString`.
     */
    private fun text(element: JsonElement): String =
        element.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString ?: invalid()
    /**
     * Only JSON null maps to null. Any other non-string value still throws.
     */
    private fun nullableText(element: JsonElement): String? =
        if (element.isJsonNull) null else text(element)
    /**
     * Exactly 32 lowercase hex characters. An uppercase or shorter id throws.
     */
    private fun stableId(element: JsonElement): String =
        text(element).also { require(Regex("[0-9a-f]{32}").matches(it)) }
    /**
     * Accepts integer or decimal JSON numbers. Numeric strings such as "0.5" are rejected, as are
     * NaN and infinities.
     */
    private fun decimal(element: JsonElement): Double =
        element.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asDouble
            ?.takeIf(Double::isFinite) ?: invalid()
    /**
     * Every contract breach found by the readers throws this same exception and message.
     */
    private fun invalid(): Nothing = throw IllegalArgumentException("Invalid AI contract")
}
