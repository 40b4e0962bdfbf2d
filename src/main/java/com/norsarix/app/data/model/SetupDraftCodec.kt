/*
 * Converts Setup drafts and their Detail definitions between Gson JSON trees and model objects,
 * rejecting anything that does not match the expected shape. decode reads the root object into
 * Kinds, order, catch-all, icons and initial units, parses each Kind through kind, definition and
 * choice, then cross-checks the pieces against each other. Field readers and require checks throw
 * on the first bad value, so nothing partial is returned. encodeDefinition and encodeChoice write
 * the same field names that definition and choice read back.
 */
package com.norsarix.app.data.model

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.norsarix.reconciliation.ChoiceId
import com.norsarix.reconciliation.ChoiceOption
import com.norsarix.reconciliation.Containment
import com.norsarix.reconciliation.DefinitionControl
import com.norsarix.reconciliation.DefinitionId
import com.norsarix.reconciliation.DetailDefinition
import com.norsarix.reconciliation.DetailValues
import com.norsarix.reconciliation.Kind
import com.norsarix.reconciliation.KindId
import com.norsarix.reconciliation.Quantity
import com.norsarix.reconciliation.SetupMetadata

object SetupDraftCodec {

    internal fun decodeDefinition(value: JsonElement): DetailDefinition = definition(value)

    /**
     * Writes the five common fields, then a choices array for Choice or a quantity field for
     * Number, using JSON null when there is no quantity; the other controls add nothing, which
     * matches the exact key sets definition accepts.
     */
    internal fun encodeDefinition(value: DetailDefinition): JsonObject = JsonObject().apply {
        addProperty("id", value.id.value)
        addProperty("label", value.label)
        addProperty("control", value.control.wireName)
        addProperty("recommended", value.recommended)
        addProperty("retired", value.retired)
        when (val control = value.control) {
            is DefinitionControl.Choice -> add("choices", JsonArray().apply {
                control.options.forEach { add(encodeChoice(it)) }
            })
            is DefinitionControl.Number -> add(
                "quantity",
                control.quantity?.wireName?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE,
            )
            DefinitionControl.Boolean, DefinitionControl.Date, DefinitionControl.Text -> Unit
        }
    }

    internal fun decodeChoice(value: JsonElement): ChoiceOption = choice(value)

    /**
     * A null retired is left out rather than written as null, which choice accepts because it
     * removes "retired" before comparing keys.
     */
    internal fun encodeChoice(value: ChoiceOption): JsonObject = JsonObject().apply {
        addProperty("id", value.id.value)
        addProperty("label", value.label)
        value.retired?.let { addProperty("retired", it) }
    }

    fun decode(value: JsonElement): SetupDraft {
        // obj rejects both missing and extra keys, so an unknown top-level field fails decoding.
        val root = obj(value, "kinds", "kind_order", "catch_all_kind_id", "icons", "initial_units")
        val kinds = root("kinds").asJsonObject.entrySet().associate { (id, item) ->
            KindId(id.id()) to kind(item)
        }
        val order = root("kind_order").asJsonArray.map { KindId(it.string().id()) }
        val catchAll = root.nullableString("catch_all_kind_id")?.let { KindId(it.id()) }
        val icons = root("icons").asJsonObject.entrySet().associate { (id, item) ->
            KindId(id.id()) to item.nullableString()
        }
        val initialUnits = root("initial_units").asJsonObject.entrySet().associate { (id, item) ->
            DefinitionId(id.id()) to item.nullableString()
        }
        // Collects every definition seen across all Kinds, keyed by id, so that shared definitions
        // can be compared.
        val definitions = linkedMapOf<DefinitionId, DetailDefinition>()

        require(kinds.isNotEmpty()) { "Invalid draft Kind order" }
        // Equal sizes plus equal sets make order a permutation of the Kind ids: with kinds {a, b},
        // the order [a, a] has the right size but its set {a} fails.
        require(order.size == kinds.size && order.toSet() == kinds.keys) { "Invalid draft Kind order" }
        require(catchAll == null || catchAll in kinds) { "Invalid draft catch-all Kind" }
        // Every Kind needs an icons entry, and each value is either null or non-blank.
        require(icons.keys == kinds.keys && icons.values.all { it == null || it.isNotBlank() }) {
            "Invalid draft icons"
        }
        for (kind in kinds.values) {
            val kindRule = kind.contains
            // A Selected rule may not repeat a Kind or name one missing from this draft; AnyKind
            // always passes.
            require(kindRule !is Containment.Selected ||
                (kindRule.kinds.distinct() == kindRule.kinds && kinds.keys.containsAll(kindRule.kinds))
            ) { "Invalid draft filing rule" }
            require(kind.details.map { it.id }.distinct().size == kind.details.size) { "Repeated draft Detail" }
            for (definition in kind.details) {
                val existing = definitions[definition.id]
                // A definition id reused in several Kinds must compare equal with == each time it
                // appears.
                require(existing == null || existing == definition) { "Inconsistent shared draft Detail" }
                definitions[definition.id] = definition
            }
        }
        // Each initial unit key must name a Number definition from some Kind, and a non-null unit
        // must be among the compatible units for its quantity wire name, which is null when the
        // definition has no quantity.
        initialUnits.forEach { (id, unit) ->
            val number = definitions[id]?.control as? DefinitionControl.Number
            require(
                number != null && (unit == null ||
                    (unit in DetailValues.compatibleUnits(number.quantity?.wireName)))
            ) { "Invalid draft initial unit" }
        }
        return SetupDraft(kinds, SetupMetadata(order, catchAll, icons, initialUnits))
    }

    private fun kind(value: JsonElement): Kind {
        val root = obj(value, "label", "root", "contains", "details")
        val rule = root("contains")
        // contains is either an array of Kind ids or the string "any"; any other value fails.
        val contains = if (rule.isJsonArray) {
            Containment.Selected(rule.asJsonArray.map { KindId(it.string().id()) })
        } else {
            require(rule.string() == "any")
            Containment.AnyKind
        }
        return Kind(root.string("label"), root.boolean("root"), contains,
            root("details").asJsonArray.map(::definition))
    }

    private fun definition(value: JsonElement): DetailDefinition {
        // The control is read first because the allowed key set depends on it: a "number"
        // definition, for example, needs exactly the five common keys plus "quantity".
        val control = value.asJsonObject.string("control")
        val root = obj(value, "id", "label", "control", "recommended", "retired",
            *when (control) {
                "choice" -> arrayOf("choices")
                "number" -> arrayOf("quantity")
                else -> emptyArray()
            })
        val typed = when (control) {
            "boolean" -> DefinitionControl.Boolean
            "date" -> DefinitionControl.Date
            "text" -> DefinitionControl.Text
            "number" -> DefinitionControl.Number(
                root.nullableString("quantity")?.let { name ->
                    Quantity.entries.single { name == it.wireName }
                },
            )
            "choice" -> DefinitionControl.Choice(
                root("choices").asJsonArray.map(::choice).also {
                    // Choice ids must be unique within one definition.
                    require(it.map(ChoiceOption::id).distinct().size == it.size) { "Repeated draft choice" }
                },
            )
            else -> error("Invalid draft Detail control")
        }
        return DetailDefinition(
            DefinitionId(root.string("id").id()), root.string("label"),
            root.boolean("recommended"), root.boolean("retired"),
            typed,
        )
    }

    private fun choice(value: JsonElement): ChoiceOption {
        val root = value.asJsonObject
        // Exactly id and label are required, and retired is optional.
        require(root.keySet() - "retired" == setOf("id", "label")) { "Invalid draft choice fields" }
        return ChoiceOption(ChoiceId(root.string("id").id()),
            root.string("label"), root.get("retired")?.boolean())
    }

    private fun obj(value: JsonElement, vararg names: String): JsonObject {
        val root = value.asJsonObject
        require(root.keySet() == names.toSet()) { "Invalid Setup draft fields" }
        return root
    }

    /**
     * Gson returns null only for an absent key, so a present JSON null passes here and is handled
     * by the typed readers.
     */
    private operator fun JsonObject.invoke(name: String): JsonElement = get(name)
        ?: throw IllegalStateException("Missing Setup draft field")

    private fun JsonElement.string(): String {
        require(isJsonPrimitive && asJsonPrimitive.isString) { "Invalid Setup draft text" }
        return asString
    }
    private fun JsonObject.string(name: String) = this(name).string()
    /**
     * Maps JSON null to Kotlin null; any other non-string value fails in string.
     */
    private fun JsonElement.nullableString() = if (isJsonNull) null else string()
    private fun JsonObject.nullableString(name: String) = this(name).nullableString()
    private fun JsonElement.boolean(): Boolean {
        require(isJsonPrimitive && asJsonPrimitive.isBoolean) { "Invalid Setup draft flag" }
        return asBoolean
    }
    private fun JsonObject.boolean(name: String) = this(name).boolean()

    // Identities are 32 lowercase hex digits.
    private fun String.id(): String {
        // matches needs the whole string to fit, so uppercase digits or a 33-character id are
        // rejected.
        require(matches(Regex("[0-9a-f]{32}"))) { "Invalid Setup draft identity" }
        return this
    }
}
