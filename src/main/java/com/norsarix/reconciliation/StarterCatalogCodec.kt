/*
 * Turns a Gson JSON array of starter presets into StarterPreset values, each holding its kinds and
 * their fields. The private helpers only look up named members and wrap the raw elements in
 * document holders. decode then converts those elements to strings, booleans and nested lists.
 * Each field's control string is matched through StarterDetailControl, so an unknown control stops
 * the whole decode.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonElement

internal object StarterCatalogCodec {
    /**
     * KEY and LABEL are shared by kinds and fields, so renaming either changes both lookups.
     */
    private const val ID = "id"
    private const val KINDS = "kinds"
    private const val KEY = "key"
    private const val LABEL = "label"
    private const val ICON = "icon"
    private const val IS_CATCH_ALL = "is_catch_all"
    private const val CAN_CONTAIN = "can_contain"
    private const val FIELDS = "fields"
    private const val CONTROL = "control"
    private const val UNIT = "unit"

    /**
     * Uses map at every level, so presets, kinds and fields keep the order of the input arrays.
     */
    fun decode(value: JsonArray): List<StarterPreset> = value.map { rawPreset ->
        val preset = preset(rawPreset)
        StarterPreset(
            id = preset.id.text(),
            kinds = preset.kinds.arr().map { rawKind ->
                val kind = kind(rawKind)
                StarterKind(
                    key = kind.key.text(),
                    label = kind.label.text(),
                    icon = kind.icon.stringOrNull(),
                    catchAll = kind.catchAll.asBoolean,
                    container = kind.canContain.asBoolean,
                    fields = kind.fields.arr().map { rawField ->
                        val field = field(rawField)
                        // The unit is read once and used twice: to pick a Number quantity and to
                        // be kept unchanged on the StarterField.
                        val unit = field.unit.stringOrNull()
                        // The when covers every enum entry, so adding a StarterDetailControl value
                        // will not compile until it is mapped to a DefinitionControl here.
                        val control = when (StarterDetailControl.fromWire(field.control.text())) {
                            StarterDetailControl.Text -> DefinitionControl.Text
                            StarterDetailControl.Date -> DefinitionControl.Date
                            StarterDetailControl.Number -> DefinitionControl.Number(
                                quantity = when (unitQuantity(unit)) {
                                    Quantity.Length.wireName -> Quantity.Length
                                    Quantity.Power.wireName -> Quantity.Power
                                    else -> null
                                }
                            )
                        }
                        StarterField(
                            key = field.key.text(),
                            label = field.label.text(),
                            control = control,
                            unit = unit
                        )
                    }
                )
            }
        )
    }

    /**
     * Only fetches the members; they are converted later, in decode.
     */
    private fun preset(value: JsonElement): StarterPresetDocument =
        StarterPresetDocument(value.get(ID), value.get(KINDS))

    private fun kind(value: JsonElement): StarterKindDocument =
        StarterKindDocument(
            key = value.get(KEY),
            label = value.get(LABEL),
            icon = value.get(ICON),
            catchAll = value.get(IS_CATCH_ALL),
            canContain = value.get(CAN_CONTAIN),
            fields = value.get(FIELDS)
        )

    private fun field(value: JsonElement): StarterFieldDocument =
        StarterFieldDocument(
            key = value.get(KEY),
            label = value.get(LABEL),
            control = value.get(CONTROL),
            unit = value.get(UNIT)
        )
}
