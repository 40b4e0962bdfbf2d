/*
 * Converts setup presets between Gson JSON trees and SetupPreset, PresetKind and PresetDetail
 * values, in two formats: a starter catalog, which is an array of presets, and a single saved
 * selection. Decoding runs preset → kind → detail and passes the format down each level. At each
 * level presetRecord first checks that the object has exactly the required keys plus any optional
 * keys the format allows. Values are then read through strict typed accessors that throw instead
 * of coercing. encodeSaved writes the saved format only, and it leaves out optional keys whose
 * values are null.
 */
package com.norsarix.app.data.model

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.norsarix.reconciliation.Setup
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.toWire
import com.norsarix.storage.PresetScope

object SetupPresetCodec {
    fun catalog(raw: String): List<SetupPreset> =
        catalog(IntegerRecordJson.decode(raw))

    fun catalog(raw: ByteArray): List<SetupPreset> =
        catalog(IntegerRecordJson.decode(raw))

    /**
     * The value must be a JSON array, because asJsonArray throws otherwise. Each element is
     * decoded as StarterCatalog, so any saved-only key such as native_setup makes the whole
     * catalog fail.
     */
    fun catalog(value: JsonElement): List<SetupPreset> =
        value.asJsonArray.map { preset(it, Format.StarterCatalog) }

    fun saved(value: JsonElement): SetupPreset =
        preset(value, Format.SavedSelection)

    /**
     * Mirrors the SavedSelection reader: keys and enum strings here must match the strings the
     * private decoders accept.
     */
    fun encodeSaved(preset: SetupPreset): JsonObject = JsonObject().apply {
        addProperty("id", preset.id)
        addProperty("version", preset.version)
        addProperty("label", preset.label)
        add(
            "kinds",
            presetArray(preset.kinds) { kind ->
                JsonObject().apply {
                    addProperty("key", kind.key)
                    addProperty("label", kind.label)
                    addProperty("icon", kind.icon)
                    addProperty("is_catch_all", kind.isCatchAll)
                    addProperty("can_contain", kind.canContain)
                    add(
                        "fields",
                        presetArray(kind.fields) { field ->
                            JsonObject().apply {
                                addProperty("key", field.key)
                                addProperty("label", field.label)
                                addProperty(
                                    "control",
                                    when (field.control) {
                                        PresetControl.Text -> "text"
                                        PresetControl.Number -> "number"
                                        PresetControl.Choice -> "choice"
                                        PresetControl.Boolean -> "boolean"
                                        PresetControl.Date -> "date"
                                    },
                                )
                                add("options", presetArray(field.options, ::JsonPrimitive))
                                // unit is left out when null instead of being written as JSON
                                // null, because the saved reader calls presetText on any unit that
                                // is present and would reject a null.
                                field.unit?.let { addProperty("unit", it) }
                                add(
                                    "compatible_units",
                                    presetArray(field.compatibleUnits, ::JsonPrimitive),
                                )
                                add(
                                    "date_precisions",
                                    presetArray(field.datePrecisions) { precision ->
                                        JsonPrimitive(
                                            when (precision) {
                                                PresetDatePrecision.Day -> "day"
                                                PresetDatePrecision.Month -> "month"
                                                PresetDatePrecision.Year -> "year"
                                            },
                                        )
                                    },
                                )
                                field.recommended?.let { addProperty("recommended", it) }
                            }
                        },
                    )
                    // Both kind-level extras are written only when non-null, which keeps them
                    // within the optional keys the saved kind reader allows.
                    kind.rootAllowed?.let { addProperty("root_allowed", it) }
                    kind.containedKindKeys?.let { keys ->
                        add(
                            "contained_kind_keys",
                            presetArray(keys, ::JsonPrimitive),
                        )
                    }
                }
            },
        )
        // native_setup and library_scope are written independently, but preset() rejects a record
        // that has one without the other.
        preset.nativeSetup?.let { add("native_setup", it.toWire()) }
        preset.libraryScope?.let { scope ->
            addProperty(
                "library_scope",
                when (scope) {
                    PresetScope.Local -> "local"
                    PresetScope.Cloud -> "cloud"
                },
            )
        }
    }

    private fun preset(value: JsonElement, format: Format): SetupPreset {
        // The starter catalog allows no optional preset keys, so native_setup or library_scope in
        // a catalog entry fails presetRecord.
        val isSaved = format == Format.SavedSelection
        val record = value.presetRecord(
            required = setOf("id", "version", "label", "kinds"),
            optional = if (isSaved) {
                setOf("native_setup", "library_scope")
            } else {
                emptySet()
            },
        )
        val setup = record["native_setup"]?.asJsonObject?.let(Setups::readSetup)
        // An unknown scope string fails through error(), which throws IllegalStateException, while
        // the key and type checks throw IllegalArgumentException.
        val scope = record["library_scope"]?.let {
            when (it.presetText()) {
                "local" -> PresetScope.Local
                "cloud" -> PresetScope.Cloud
                else -> error("Unknown preset library")
            }
        }
        // A saved preset carries either both its Setup and its scope, or neither.
        require((setup == null) == (scope == null)) {
            "A personal preset needs its Setup and library scope"
        }
        // presetField cannot miss here because presetRecord already required these four keys; the
        // typed accessors still check value types.
        return SetupPreset(
            id = record.presetField("id").presetText(),
            version = record.presetField("version").presetVersion(),
            label = record.presetField("label").presetText(),
            kinds = record.presetField("kinds").asJsonArray.map { kind(it, format) },
            nativeSetup = setup,
            libraryScope = scope,
        )
    }

    private fun kind(value: JsonElement, format: Format): PresetKind {
        val isSaved = format == Format.SavedSelection
        // In the catalog format a kind must have exactly these six keys; root_allowed and
        // contained_kind_keys are accepted only for saved selections.
        val record = value.presetRecord(
            required = setOf(
                "key",
                "label",
                "icon",
                "is_catch_all",
                "can_contain",
                "fields",
            ),
            optional = if (isSaved) {
                setOf("root_allowed", "contained_kind_keys")
            } else {
                emptySet()
            },
        )
        return PresetKind(
            key = record.presetField("key").presetText(),
            label = record.presetField("label").presetText(),
            icon = record.presetField("icon").presetText(),
            isCatchAll = record.presetField("is_catch_all").presetFlag(),
            canContain = record.presetField("can_contain").presetFlag(),
            fields = record.presetField("fields").asJsonArray.map { detail(it, format) },
            rootAllowed = record["root_allowed"]?.presetFlag(),
            containedKindKeys = record["contained_kind_keys"]?.presetStrings(),
        )
    }

    private fun detail(value: JsonElement, format: Format): PresetDetail {
        val required = setOf(
            "key",
            "label",
            "control",
            "options",
            "compatible_units",
            "date_precisions",
        )
        // The formats differ on unit. A catalog detail must have a unit key, and its value may be
        // null; a saved detail may omit unit but cannot hold a null one. Example: a catalog detail
        // with "unit": null passes, the same detail without unit fails, and a catalog detail with
        // "recommended" also fails.
        val record = when (format) {
            Format.StarterCatalog -> value.presetRecord(required + "unit")
            Format.SavedSelection ->
                value.presetRecord(required, setOf("unit", "recommended"))
        }
        val control = when (record.presetField("control").presetText()) {
            "text" -> PresetControl.Text
            "number" -> PresetControl.Number
            "choice" -> PresetControl.Choice
            "boolean" -> PresetControl.Boolean
            "date" -> PresetControl.Date
            else -> error("Unknown preset Detail control")
        }
        val unit = record["unit"]?.let {
            // JSON null counts as "no unit" only for the catalog; everywhere else presetText
            // rejects it.
            if (format == Format.StarterCatalog && it.isJsonNull) {
                null
            } else {
                it.presetText()
            }
        }
        // Every precision string must be one of the three names, and the list order is kept as it
        // appears in the JSON.
        val precisions = record.presetField("date_precisions").presetStrings().map {
            when (it) {
                "day" -> PresetDatePrecision.Day
                "month" -> PresetDatePrecision.Month
                "year" -> PresetDatePrecision.Year
                else -> error("Unknown preset date precision")
            }
        }
        return PresetDetail(
            key = record.presetField("key").presetText(),
            label = record.presetField("label").presetText(),
            control = control,
            options = record.presetField("options").presetStrings(),
            unit = unit,
            compatibleUnits = record.presetField("compatible_units").presetStrings(),
            datePrecisions = precisions,
            recommended = record["recommended"]?.presetFlag(),
        )
    }

    /**
     * Selects which optional keys each level accepts and how a null unit is treated.
     */
    private enum class Format { StarterCatalog, SavedSelection }
}

/**
 * Example: keys {id, version, label, kinds, extra} with an empty optional set leave {extra}
 * outside the allowed keys, so the call throws IllegalArgumentException. Optional keys may be
 * present or absent. A non-object value throws from asJsonObject first.
 */
internal fun JsonElement.presetRecord(required: Set<String>, optional: Set<String> = emptySet()): JsonObject {
    val record = asJsonObject
    require(record.keySet().containsAll(required) && (record.keySet() - required).all { it in optional }) {
        "Invalid Setup choice fields"
    }
    return record
}

/**
 * A key that is present with JSON null returns a JsonNull here rather than throwing; the typed
 * accessor that follows rejects it.
 */
internal fun JsonObject.presetField(name: String): JsonElement {
    return this[name] ?: throw IllegalArgumentException("Missing Setup choice field")
}

internal fun JsonElement.presetText(): String {
    // Numbers and booleans are rejected even though asString would turn them into text.
    require(isJsonPrimitive && asJsonPrimitive.isString) { "Invalid Setup choice text" }
    return asString
}

internal fun JsonElement.presetFlag(): Boolean {
    require(isJsonPrimitive && asJsonPrimitive.isBoolean) { "Invalid Setup choice flag" }
    return asBoolean
}

// Only canonical decimal integers in the unsigned 32-bit range are accepted.
internal fun JsonElement.presetVersion(): Long {
    // The pattern checks the number's own text: "0" and "42" pass, while "007", "1.0", "-1" and
    // "1e3" fail. After toLong, the range check keeps 0 through 4294967295, so 4294967296 fails. A
    // digit string too long for a Long makes toLong throw NumberFormatException, which is itself
    // an IllegalArgumentException.
    require(isJsonPrimitive && asJsonPrimitive.isNumber && Regex("0|[1-9][0-9]*").matches(asString)) { "Invalid Setup version" }
    return asString.toLong().also { require(it in 0 until 4_294_967_296) { "Invalid Setup version" } }
}

/**
 * The value must be an array, and every element must be a JSON string; an empty array gives an
 * empty list.
 */
internal fun JsonElement.presetStrings(): List<String> = asJsonArray.map { value -> value.presetText() }

/**
 * Encodes the values in iteration order, so the JSON arrays keep the order of the lists they came
 * from.
 */
internal fun <T> presetArray(values: Iterable<T>, encode: (T) -> JsonElement): JsonArray =
    JsonArray().also { array -> values.forEach { value -> array.add(encode(value)) } }
