/*
 * Builds correction intents and detail mappings from Gson trees. Each decoder first checks its
 * object through record, which hands the member names and an error code to exact before casting,
 * and then fetches members with required, which throws Invalid when one is absent. Nested parts
 * are decoded bottom-up: repairs reads each repair and its expected proof, and filing and
 * conversion read their sub-objects. Results are assembled only after every part is read, so any
 * thrown error aborts the whole decode.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/** Decodes correction input and validates its wire shape. */
object CorrectionInputCodec {
    /**
     * Intent.ReplaceSetup is called positionally with expected before replacement, so swapping
     * those two arguments would silently exchange the setups.
     */
    fun replacement(value: JsonElement): Intent.ReplaceSetup {
        val body = record(value, EXPECTED_SETUP, SETUP, REPAIRS)
        val replacement =
            SetupReplacementInput(
                replacement = Setups.readSetup(body.required(SETUP).obj()),
                expected = Setups.readSetup(body.required(EXPECTED_SETUP).obj()),
                repairs = repairs(body.required(REPAIRS)),
            )
        return Intent.ReplaceSetup(replacement.expected, replacement.replacement, replacement.repairs)
    }

    /**
     * The item_id string becomes an ItemId; the expected setup and repairs are read the same way
     * as for a setup replacement.
     */
    fun item(value: JsonElement): Intent.CorrectItem {
        val body = record(value, ITEM_ID, EXPECTED_SETUP, REPAIRS)
        val correction =
            ItemCorrectionInput(
                itemId = ItemId(body.required(ITEM_ID).id()),
                expected = Setups.readSetup(body.required(EXPECTED_SETUP).obj()),
                repairs = repairs(body.required(REPAIRS)),
            )
        return Intent.CorrectItem(correction.itemId, correction.expected, correction.repairs)
    }

    /**
     * Public because a repair's replacement details reuse it; the value must be a JSON array,
     * elements are decoded by mapping in order, and an empty array gives an empty list.
     */
    fun detailMappings(value: JsonElement): List<DetailMapping> {
        requireWire(value.isJsonArray, "correction_shape")
        return value.asJsonArray.map(::mapping)
    }

    private fun repairs(value: JsonElement): List<ItemRepair> {
        requireWire(value.isJsonArray, "correction_shape")
        return value.asJsonArray.map { raw ->
            val repair = record(raw, ITEM_ID, EXPECTED, KIND_ID, FILE_IN, DETAILS)
            val itemId = ItemId(repair.required(ITEM_ID).id())
            val kindId = KindId(repair.required(KIND_ID).id())
            // expected is a nested record with the repair's kind_id, file_in and details members
            // but no item_id.
            val proof = record(repair.required(EXPECTED), KIND_ID, FILE_IN, DETAILS)
            val expectedKind = KindId(proof.required(KIND_ID).id())
            val expectedFiling = filing(proof.required(FILE_IN))
            val replacementFiling = filing(repair.required(FILE_IN))
            // The proof's details go through ItemInputCodec.details while the repair's own details
            // become detail mappings, so the two details members have different wire shapes.
            val expectedDetails = ItemInputCodec.details(proof.required(DETAILS))
            val mappings = detailMappings(repair.required(DETAILS))
            val input =
                RepairInput(
                    itemId = itemId,
                    expected =
                        CorrectionExpected(
                            kindId = expectedKind,
                            filing = expectedFiling,
                            details = expectedDetails,
                        ),
                    kindId = kindId,
                    filing = replacementFiling,
                    mappings = mappings,
                )
            // The RepairInput is copied field by field into ItemRepair, with its mappings stored
            // as details.
            ItemRepair(
                itemId = input.itemId,
                expected = input.expected,
                kindId = input.kindId,
                filing = input.filing,
                details = input.mappings,
            )
        }
    }

    /**
     * Example: file_in null gives Root, {"needs_location": "a1"} gives NeedsLocation for item a1,
     * and "a1" gives InItem; an object is checked by exact against needs_location alone.
     */
    private fun filing(value: JsonElement): Filing =
        when {
            value.isJsonNull -> Filing.Root
            value.isJsonObject -> {
                value.exact(NEEDS_LOCATION, code = "correction_shape")
                Filing.NeedsLocation(ItemId(value.asJsonObject.required(NEEDS_LOCATION).id()))
            }
            else -> Filing.InItem(ItemId(value.id()))
        }

    /**
     * definition_id and choice_id must be present but may be JSON null, which optionalId turns
     * into a null id; conversion may likewise be null.
     */
    private fun mapping(value: JsonElement): DetailMapping {
        val item = record(value, DETAIL_ID, DEFINITION_ID, CHOICE_ID, CONVERSION)
        return DetailMapping(
            detailId = DetailId(item.required(DETAIL_ID).id()),
            definitionId = optionalId(item.required(DEFINITION_ID), ::DefinitionId),
            choiceId = optionalId(item.required(CHOICE_ID), ::ChoiceId),
            conversion = conversion(item.required(CONVERSION)),
        )
    }

    private fun conversion(value: JsonElement): DetailConversion? {
        if (value.isJsonNull) return null
        val body = record(value, TARGET_UNIT, PLACES, REVIEW)
        // places must be a JSON number whose text parses as an Int: 2 passes, while 2.5 or the
        // string "2" give null; the next check also limits it to 0 through 30, so 31 fails.
        val places = body.required(PLACES).takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asString?.toIntOrNull()
        val targetUnit = body.required(TARGET_UNIT).stringOrNull()
        requireWire(targetUnit != null && places != null && places in 0..30, "correction_shape")
        // The review carries its own target_unit apart from the outer one; both must be strings,
        // and they are not compared here.
        val review = record(body.required(REVIEW), SOURCE, TARGET_UNIT, EXACT, PROPOSED, ROUNDED, REQUIRES_CONFIRMATION)
        val source = record(review.required(SOURCE), CONTROL, DECIMAL, UNIT)
        val sourceDecimal = source.required(DECIMAL).stringOrNull()
        // Kept as a raw element because the source unit may be JSON null as well as a string.
        val sourceUnit = source.required(UNIT)
        val reviewTarget = review.required(TARGET_UNIT).stringOrNull()
        val exact = review.required(EXACT).stringOrNull()
        val proposed = review.required(PROPOSED).stringOrNull()
        val rounded = review.required(ROUNDED)
        val requiresConfirmation = review.required(REQUIRES_CONFIRMATION)
        // control must equal the string primitive "number", matching the DetailValue.Number built
        // below; rounded and requires_confirmation must be booleans.
        requireWire(
            source.required(CONTROL) == JsonPrimitive("number") &&
                sourceDecimal != null &&
                (sourceUnit.isJsonNull || sourceUnit.stringOrNull() != null) &&
                reviewTarget != null &&
                exact != null &&
                proposed != null &&
                rounded.isBoolean() &&
                requiresConfirmation.isBoolean(),
            "correction_shape",
        )
        // checkNotNull converts the nullable locals to non-null types for the constructor and
        // throws IllegalStateException if any is null.
        return DetailConversion(
            targetUnit = checkNotNull(targetUnit),
            places = checkNotNull(places),
            review =
                ConversionReview(
                    source = DetailValue.Number(checkNotNull(sourceDecimal), sourceUnit.stringOrNull()),
                    targetUnit = checkNotNull(reviewTarget),
                    exact = checkNotNull(exact),
                    proposed = checkNotNull(proposed),
                    rounded = rounded.asBoolean,
                    requiresConfirmation = requiresConfirmation.asBoolean,
                ),
        )
    }

    /**
     * Example: optionalId(element, ::DefinitionId) yields null for JSON null and otherwise a
     * DefinitionId of the element's id.
     */
    private fun <T> optionalId(
        value: JsonElement,
        construct: (String) -> T,
    ): T? = if (value.isJsonNull) null else construct(value.id())

    /**
     * After exact, asJsonObject throws IllegalStateException from Gson if the element is not an
     * object.
     */
    private fun record(
        value: JsonElement,
        vararg members: String,
    ): JsonObject {
        value.exact(*members, code = "correction_shape")
        return value.asJsonObject
    }

    /**
     * A missing member raises Invalid with input_shape rather than correction_shape, so absence
     * reports a different code than shape errors.
     */
    private fun JsonObject.required(member: String): JsonElement = get(member) ?: throw Invalid("input_shape")

    /**
     * Wire member names: target_unit serves both the conversion and its review, and kind_id,
     * file_in and details serve both a repair and its expected proof.
     */
    private const val CHOICE_ID = "choice_id"
    private const val CONTROL = "control"
    private const val CONVERSION = "conversion"
    private const val DECIMAL = "decimal"
    private const val DEFINITION_ID = "definition_id"
    private const val DETAIL_ID = "detail_id"
    private const val DETAILS = "details"
    private const val EXACT = "exact"
    private const val EXPECTED = "expected"
    private const val EXPECTED_SETUP = "expected_setup"
    private const val FILE_IN = "file_in"
    private const val ITEM_ID = "item_id"
    private const val KIND_ID = "kind_id"
    private const val NEEDS_LOCATION = "needs_location"
    private const val PLACES = "places"
    private const val PROPOSED = "proposed"
    private const val REPAIRS = "repairs"
    private const val REQUIRES_CONFIRMATION = "requires_confirmation"
    private const val REVIEW = "review"
    private const val ROUNDED = "rounded"
    private const val SETUP = "setup"
    private const val SOURCE = "source"
    private const val TARGET_UNIT = "target_unit"
    private const val UNIT = "unit"
}
