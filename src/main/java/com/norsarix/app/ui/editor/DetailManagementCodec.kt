/*
 * Converts detail-management data between Gson JSON trees, typed editor models such as
 * DetailProjectionRow and DetailManagementReview, and storage documents such as ProjectedDetailRow
 * and DetailReviewDocument. Decoding JSON is strict: `record` demands an exact key set, identities
 * must be 32 lowercase hex characters, checkpoint tokens 64, and each decoder then checks
 * cross-field rules before building a typed value. Encoders mirror the decoders field for field,
 * and `encode` decodes its own output again and requires an equal review, so a string from
 * `retainReview` can later be read back by `restoreReview`. Storage conversions map enum and value
 * types one to one and run only the definition check.
 */
package com.norsarix.app.ui.editor

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.norsarix.app.ai.RetainedAddDraftCodec
import com.norsarix.app.ai.RetainedDetailValue
import com.norsarix.app.ai.RetainedItemDetail
import com.norsarix.app.data.model.SetupDraftCodec
import com.norsarix.reconciliation.ChoiceOption
import com.norsarix.reconciliation.DefinitionControl
import com.norsarix.reconciliation.DetailDefinition
import com.norsarix.reconciliation.DetailProjectionCodec
import com.norsarix.reconciliation.DetailReadRow
import com.norsarix.reconciliation.DetailValues
import com.norsarix.reconciliation.OpaqueDraftDetailRow
import com.norsarix.reconciliation.ProjectedDetailControl
import com.norsarix.reconciliation.ProjectedDetailRow
import com.norsarix.reconciliation.ProjectedDetailValue
import com.norsarix.reconciliation.ProjectedInitialUnit
import com.norsarix.reconciliation.Wire
import com.norsarix.storage.DetailAffectedDocument
import com.norsarix.storage.DetailPromotionMappingDocument
import com.norsarix.storage.DetailPromotionSelectionDocument
import com.norsarix.storage.DetailRetirementValueDocument
import com.norsarix.storage.DetailReviewBodyDocument
import com.norsarix.storage.DetailReviewDocument
import com.norsarix.storage.DetailReviewOperationKind
import com.norsarix.storage.EditorSnapshotDocument
import com.norsarix.storage.ReplicaOperationId
import com.norsarix.storage.Store
import kotlin.text.Regex

internal object DetailManagementCodec {
    /**
     * Keys every projection row must carry; `record` rejects rows missing any of them or holding
     * keys outside these and `optionalRowFields`.
     */
    private val rowFields = setOf(
        "detail_id", "definition_id", "label", "control", "recommended", "quantity", "choices", "value",
        "display", "retired_choice",
    )
    /**
     * Kept apart from the required keys because a missing `initial_unit` and an `initial_unit` of
     * null decode to different states: DetailInitialUnit.Absent versus Present(null).
     */
    private val optionalRowFields = setOf("initial_unit")
    /**
     * Exact key set of a snapshot Item; `snapshotItem` checks all of them but keeps only some in
     * SnapshotItem.
     */
    private val itemFields = setOf("id", "name", "description", "kind_id", "owner_id", "file_in", "part_of", "details", "photos")
    private val candidateFields = setOf("item_id", "row", "selected", "context")
    private val reviewFields = setOf("definition", "action_id", "kind", "body", "checkpoint_token", "affected")

    /**
     * Subset of a decoded Item that the snapshot check needs. Kind, filing, assembly and photos
     * are validated and then dropped.
     */
    internal data class SnapshotItem(
        val id: String,
        val name: String,
        val description: String,
        val ownerId: String,
        val detailIds: List<String>,
    )

    /**
     * Converts a stored snapshot without the Owner validation or the row-to-Item identity check
     * that the JSON overload runs.
     */
    fun snapshot(value: EditorSnapshotDocument): DetailManagementSnapshot =
        DetailManagementSnapshot(value.item.id, value.item.name, value.kindLabel, rows(value.rows))

    /**
     * Requires exactly the keys item, rows, owners and kind_label, then checks that the rows and
     * the Item describe the same Details.
     */
    fun snapshot(value: JsonElement): DetailManagementSnapshot {
        val document = record(value, setOf("item", "rows", "owners", "kind_label"), "Detail-management snapshot")
        val item = snapshotItem(document.field("item"))
        // Owners are only validated here; the snapshot carries the Kind label instead.
        editorOwners(document.field("owners"))
        val rows = rows(document.field("rows"))
        val rowIds = rows.mapNotNull(DetailProjectionRow::detailId)
        // Rows without a detail id are definition-only rows and drop out of `rowIds`. For example,
        // Item details [a, b] with rows a, b and one definition-only row pass. Rows a, a or rows
        // a, c fail.
        require(rowIds.size == rowIds.toSet().size && rowIds.toSet() == item.detailIds.toSet()) {
            "Detail-management rows do not describe the Item"
        }
        return DetailManagementSnapshot(item.id, item.name, document.field("kind_label").text(), rows)
    }

    /**
     * Each `field(...).identity(...)` call throws on a missing key, a non-string, or a value that
     * is not 32 lowercase hex characters. Calls whose result is discarded serve only as checks.
     */
    internal fun snapshotItem(value: JsonElement): SnapshotItem {
        val item = record(value, itemFields, "Detail-management Item")
        val id = item.field("id").identity("Item")
        val name = item.field("name").text()
        val description = item.field("description").text()
        item.field("kind_id").identity("Kind")
        val ownerId = item.field("owner_id").identity("Owner")
        // Accepts null, a bare Item identity, or an object of the form {needs_location: identity}.
        // See `filing`.
        filing(item.field("file_in"))
        item.field("part_of").nullableIdentity("assembly Item")
        // Detail decoding and its own rules are left to RetainedAddDraftCodec.
        val details = item.field("details").array().map { RetainedAddDraftCodec.decodeDetail(it) }
        item.field("photos").array().forEach { photo ->
            val fields = record(photo, setOf("id", "blob_id", "media_type"), "Detail-management Photo")
            fields.field("id").identity("Photo")
            // Blob identities must be exactly 64 lowercase hex characters. Uppercase or shorter
            // strings are rejected.
            fields.field("blob_id").text().also { require(it.matches(Regex("[0-9a-f]{64}"))) { "Invalid Photo blob identity" } }
            // Only these three media types are accepted. Any other string, including a different
            // capitalisation, throws.
            require(fields.field("media_type").text() in setOf("image/jpeg", "image/png", "image/webp")) {
                "Invalid Photo media type"
            }
        }
        // Two Details with the same id fail here, so the list of ids returned below has no
        // repeats.
        require(details.map(RetainedItemDetail::id).toSet().size == details.size) { "Repeated Item Detail" }
        return SnapshotItem(id, name, description, ownerId, details.map(RetainedItemDetail::id))
    }

    /**
     * Owners arrive as a JSON object keyed by Owner identity, not as an array. Results follow the
     * object's key order, and each key must be a valid identity.
     */
    internal fun editorOwners(value: JsonElement): List<ItemEditorOwner> {
        val document = value.objectValue("Detail-management Owners")
        return document.entrySet().map { (id, owner) ->
            id.checkedIdentity("Owner")
            val fields = record(owner, setOf("name", "person_id"), "Detail-management Owner")
            val name = fields.field("name").text()
            // The Person reference may be null but, if present, must be a valid identity. It is
            // checked and not kept.
            fields.field("person_id").nullableIdentity("Person")
            ItemEditorOwner(id, name)
        }
    }

    /**
     * Validates the three filing shapes and returns nothing. An array or any other element falls
     * through to the exception.
     */
    private fun filing(value: JsonElement) {
        when {
            value.isJsonNull -> Unit
            value.isJsonPrimitive -> value.identity("filing Item")
            value.isJsonObject -> record(value, setOf("needs_location"), "unresolved filing")
                .field("needs_location").identity("deleted filing Item")
            else -> throw IllegalArgumentException("Invalid Item filing")
        }
    }

    /**
     * Decodes each array element with the strict JSON `row`. One invalid row fails the whole list.
     */
    fun rows(value: JsonElement): List<DetailProjectionRow> = value.array().map(DetailManagementCodec::row)

    /**
     * Rows that are already ProjectedDetailRow convert directly. Any other read row is first
     * projected by DetailProjectionCodec.row and then converted the same way.
     */
    fun rows(value: List<DetailReadRow>): List<DetailProjectionRow> = value.map { projected ->
        when (projected) {
            is ProjectedDetailRow -> row(projected)
            else -> row(DetailProjectionCodec.row(projected))
        }
    }

    /**
     * Exposes the private storage-to-editor row conversion to the rest of the module.
     */
    internal fun applicationRow(value: ProjectedDetailRow): DetailProjectionRow = row(value)

    /**
     * Trusts the storage row and runs none of the JSON decoder's consistency checks. `single`
     * throws if no DetailControl has the row's wire name.
     */
    private fun row(row: ProjectedDetailRow): DetailProjectionRow {
        val control = DetailControl.entries.single { it.wireName == row.control.wireName }
        return DetailProjectionRow(
            detailId = row.detailId,
            definitionId = row.definitionId,
            label = row.label,
            control = control,
            recommended = row.recommended,
            quantity = row.quantity,
            choices = row.choices,
            value = row.value?.toRetained(),
            display = row.display,
            retiredChoice = row.retiredChoice,
            initialUnit = when (val unit = row.initialUnit) {
                // Initial-unit presence carries over state for state, so Present(null) stays
                // distinct from Absent.
                ProjectedInitialUnit.Absent -> DetailInitialUnit.Absent
                is ProjectedInitialUnit.Present -> DetailInitialUnit.Present(unit.unit)
            },
        )
    }

    /**
     * Decodes every field first, then applies the cross-field rules below in order, so the first
     * broken rule names the failure.
     */
    fun row(value: JsonElement): DetailProjectionRow {
        val document = record(value, rowFields, optionalRowFields, "Detail projection")
        val control = DetailControl.entries.singleOrNull {
            it.wireName == document.field("control").text()
        } ?: throw IllegalArgumentException("Invalid Detail control")
        val detailId = document.field("detail_id").nullableIdentity("Detail")
        val definitionId = document.field("definition_id").nullableIdentity("Definition")
        val choices = document.field("choices").array().map { SetupDraftCodec.decodeChoice(it) }
        val retained = document.field("value").takeUnless(JsonElement::isJsonNull)
            ?.let { RetainedAddDraftCodec.decodeDetailValue(it) }
        val quantity = document.field("quantity").nullableText()
        // Presence of the key, not its value, decides between Absent and Present. A JSON null here
        // gives Present(null).
        val initialUnit = if (document.has("initial_unit")) {
            DetailInitialUnit.Present(document.field("initial_unit").nullableText())
        } else {
            DetailInitialUnit.Absent
        }
        // A row must be backed by a Definition, by an existing Detail, or by both. A row with
        // neither id is rejected.
        require(definitionId != null || detailId != null) { "Invalid empty Detail projection" }
        // A value can only belong to a row that already has a Detail identity. A definition-only
        // row must have a null value.
        require(detailId != null || retained == null) { "Missing projected Detail identity" }
        // With no Definition the row is an extra Detail, and an extra Detail exists only through
        // its value.
        require(definitionId != null || retained != null) { "Extra Detail has no value" }
        require(definitionId != null || !document.field("recommended").flag()) { "Extra Detail cannot be recommended" }
        // The value's variant must agree with the declared control. For example, a Number value
        // under control "text" is rejected.
        require(retained == null || retained.control() == control) { "Projected Detail controls disagree" }
        // Only Number rows may name a quantity, and only Choice rows may list choices.
        require(control == DetailControl.Number || quantity == null) { "Unexpected Detail quantity" }
        require(control == DetailControl.Choice || choices.isEmpty()) { "Unexpected Detail choices" }
        require(choices.map(ChoiceOption::id).toSet().size == choices.size) { "Repeated projected Choice" }
        // An initial unit, even Present(null), is allowed only on Number rows that have a
        // Definition.
        require(
            initialUnit is DetailInitialUnit.Absent ||
                (control == DetailControl.Number && definitionId != null),
        ) { "Unexpected initial Detail unit" }
        // Present(null) always passes. A non-null unit must be one of DetailValues.compatibleUnits
        // for this row's quantity.
        require(
            initialUnit !is DetailInitialUnit.Present ||
                initialUnit.unit == null ||
                initialUnit.unit in DetailValues.compatibleUnits(quantity),
        ) { "Invalid initial Detail unit" }
        val retiredChoice = document.field("retired_choice").flag()
        // When retired_choice is true, the value must be a Choice whose id matches a listed option
        // marked retired. Choice ids are unique by the earlier check, so `singleOrNull` finds at
        // most one.
        require(
            !retiredChoice ||
                (retained is RetainedDetailValue.Choice &&
                    choices.singleOrNull { it.id.value == retained.choiceId }?.retired == true),
        ) { "Invalid retired Choice projection" }
        return DetailProjectionRow(
            detailId = detailId,
            definitionId = definitionId,
            label = document.field("label").text(),
            control = control,
            recommended = document.field("recommended").flag(),
            quantity = quantity,
            choices = choices,
            value = retained,
            display = document.field("display").text(),
            retiredChoice = retiredChoice,
            initialUnit = initialUnit,
        )
    }

    /**
     * Inverse of `row(ProjectedDetailRow)`. The exhaustive `when` over DetailControl means a new
     * control needs a branch here and in the reverse mapping.
     */
    private fun storageRow(row: DetailProjectionRow): ProjectedDetailRow = ProjectedDetailRow(
        detailId = row.detailId,
        definitionId = row.definitionId,
        label = row.label,
        control = when (row.control) {
            DetailControl.Text -> ProjectedDetailControl.Text
            DetailControl.Number -> ProjectedDetailControl.Number
            DetailControl.Date -> ProjectedDetailControl.Date
            DetailControl.BooleanValue -> ProjectedDetailControl.BooleanValue
            DetailControl.Choice -> ProjectedDetailControl.Choice
        },
        recommended = row.recommended,
        quantity = row.quantity,
        choices = row.choices,
        value = row.value?.let { RetainedAddDraftCodec.storageDetailValue(it) },
        display = row.display,
        retiredChoice = row.retiredChoice,
        initialUnit = when (val unit = row.initialUnit) {
            DetailInitialUnit.Absent -> ProjectedInitialUnit.Absent
            is DetailInitialUnit.Present -> ProjectedInitialUnit.Present(unit.unit)
        },
    )

    /**
     * One-to-one mapping from the storage kind enum to the editor kind enum.
     */
    private fun kind(value: DetailReviewOperationKind): DetailReviewKind = when (value) {
        DetailReviewOperationKind.Promote -> DetailReviewKind.Promote
        DetailReviewOperationKind.Retire -> DetailReviewKind.Retire
        DetailReviewOperationKind.RenameChoice -> DetailReviewKind.RenameChoice
        DetailReviewOperationKind.RetireChoice -> DetailReviewKind.RetireChoice
    }

    /**
     * Builds the storage document from an already typed review. Rows and body are converted with
     * no validation.
     */
    fun storageReview(value: DetailManagementReview): DetailReviewDocument = DetailReviewDocument(
        definition = value.definition,
        actionId = ReplicaOperationId(value.actionId),
        body = storageBody(value.body),
        checkpointToken = value.checkpointToken,
        affected = value.affected.map { affected ->
            DetailAffectedDocument(
                itemId = affected.itemId,
                context = affected.context,
                before = affected.before.map(::storageRow),
                after = affected.after.map(::storageRow),
            )
        },
    )

    /**
     * Converts a stored review and applies only `validateDefinition`. It does not repeat the JSON
     * decoder's checks for repeated or unchanged affected Items.
     */
    fun review(value: DetailReviewDocument): DetailManagementReview {
        val body = body(value.body)
        val kind = kind(value.kind)
        validateDefinition(kind, body, value.definition)
        return DetailManagementReview(
            actionId = value.actionId.value,
            kind = kind,
            body = body,
            definition = value.definition,
            checkpointToken = value.checkpointToken,
            affected = value.affected.map { affected ->
                DetailAffectedItem(
                    itemId = affected.itemId,
                    context = affected.context,
                    before = affected.before.map(::row),
                    after = affected.after.map(::row),
                )
            },
        )
    }

    /**
     * Storage-to-editor body conversion. Each branch copies ids as they are and converts only the
     * nested Detail values through RetainedAddDraftCodec.
     */
    private fun body(value: DetailReviewBodyDocument): DetailReviewBody = when (value) {
        is DetailReviewBodyDocument.Promote -> DetailReviewBody.Promote(
            kindId = value.kindId,
            sourceItemId = value.sourceItemId,
            sourceDetailId = value.sourceDetailId,
            definition = value.definition,
            mappings = value.mappings.map { mapping ->
                DetailPromotionMapping(
                    itemId = mapping.itemId,
                    detailId = mapping.detailId,
                    expected = RetainedAddDraftCodec.detail(mapping.expected),
                    choiceId = mapping.choiceId,
                )
            },
        )
        is DetailReviewBodyDocument.Retire -> DetailReviewBody.Retire(
            definitionId = value.definitionId,
            expectedDefinition = value.expectedDefinition,
            values = value.values.map { stored ->
                DetailRetirementValue(
                    itemId = stored.itemId,
                    detailId = stored.detailId,
                    expectedValue = RetainedAddDraftCodec.detailValue(stored.expectedValue),
                    extraId = stored.extraId,
                )
            },
        )
        is DetailReviewBodyDocument.RenameChoice ->
            DetailReviewBody.RenameChoice(value.definitionId, value.choiceId, value.label)
        is DetailReviewBodyDocument.RetireChoice ->
            DetailReviewBody.RetireChoice(value.definitionId, value.choiceId)
    }

    /**
     * Editor-to-storage mirror of `body(DetailReviewBodyDocument)`, variant for variant.
     */
    private fun storageBody(value: DetailReviewBody): DetailReviewBodyDocument = when (value) {
        is DetailReviewBody.Promote -> DetailReviewBodyDocument.Promote(
            kindId = value.kindId,
            sourceItemId = value.sourceItemId,
            sourceDetailId = value.sourceDetailId,
            definition = value.definition,
            mappings = value.mappings.map { mapping ->
                DetailPromotionMappingDocument(
                    itemId = mapping.itemId,
                    detailId = mapping.detailId,
                    expected = RetainedAddDraftCodec.storageDetail(mapping.expected),
                    choiceId = mapping.choiceId,
                )
            },
        )
        is DetailReviewBody.Retire -> DetailReviewBodyDocument.Retire(
            definitionId = value.definitionId,
            expectedDefinition = value.expectedDefinition,
            values = value.values.map { stored ->
                DetailRetirementValueDocument(
                    itemId = stored.itemId,
                    detailId = stored.detailId,
                    expectedValue = RetainedAddDraftCodec.storageDetailValue(stored.expectedValue),
                    extraId = stored.extraId,
                )
            },
        )
        is DetailReviewBody.RenameChoice ->
            DetailReviewBodyDocument.RenameChoice(value.definitionId, value.choiceId, value.label)
        is DetailReviewBody.RetireChoice ->
            DetailReviewBodyDocument.RetireChoice(value.definitionId, value.choiceId)
    }

    /**
     * Decodes promotion candidates. Each must be unselected and must be an extra Detail with an
     * identity, and no (Item, Detail) pair may repeat.
     */
    fun candidates(value: JsonElement): List<DetailPromotionCandidate> {
        val candidates = value.array().map { candidate ->
            val document = record(candidate, candidateFields, "Detail promotion candidate")
            require(!document.field("selected").flag()) { "Promotion candidates cannot select themselves" }
            val row = row(document.field("row"))
            // `row` has already guaranteed that an extra row carries a value, and so a detail id.
            // This check states the promotion rule directly.
            require(row.isExtra && row.detailId != null) { "Promotion candidate must be an extra Detail" }
            DetailPromotionCandidate(
                document.field("item_id").identity("Item"),
                document.field("context").text(),
                row,
            )
        }
        require(candidates.map { it.itemId to it.row.detailId }.toSet().size == candidates.size) {
            "Repeated Detail promotion candidate"
        }
        return candidates
    }

    /**
     * Storage candidates skip the JSON checks. A null context makes `checkNotNull` throw
     * IllegalStateException rather than IllegalArgumentException.
     */
    fun candidates(
        value: List<com.norsarix.reconciliation.DetailPromotionCandidate>,
    ): List<DetailPromotionCandidate> = value.map { candidate ->
        val itemId = candidate.itemId
        val context = checkNotNull(candidate.context) { "Promotion candidate has no Item context" }
        DetailPromotionCandidate(itemId, context, row(candidate.row))
    }

    /**
     * Encodes selections keyed by (Item, Detail). Two selections of the same pair are rejected
     * even if their choice ids differ.
     */
    fun selections(value: List<DetailPromotionSelection>): JsonArray = JsonArray().apply {
        val keys = value.map { it.itemId to it.detailId }
        require(keys.size == keys.toSet().size) { "Repeated Detail promotion selection" }
        value.forEach { selection ->
            add(
                obj(
                    "item_id" to JsonPrimitive(selection.itemId.checkedIdentity("Item")),
                    "detail_id" to JsonPrimitive(selection.detailId.checkedIdentity("Detail")),
                    "choice_id" to selection.choiceId.nullableIdentityJson("Choice"),
                ),
            )
        }
    }

    /**
     * The kind decides which exact key set the body must have. The same JSON under a different
     * kind fails `record`.
     */
    fun body(kind: DetailReviewKind, value: JsonElement): DetailReviewBody = when (kind) {
        DetailReviewKind.Promote -> {
            val document = record(value, promoteFields, "Detail promotion body")
            val mappings = document.field("mappings").array().map(DetailManagementCodec::promotionMapping)
            val sourceItem = document.field("source_item_id").identity("source Item")
            val sourceDetail = document.field("source_detail_id").identity("source Detail")
            // Each (Item, Detail) pair may be mapped only once.
            require(mappings.map { it.itemId to it.detailId }.toSet().size == mappings.size) {
                "Repeated Detail promotion mapping"
            }
            // The source pair must be the first mapping. An empty list fails because
            // `firstOrNull()` gives null, which is not `true`.
            require(mappings.firstOrNull()?.let { it.itemId == sourceItem && it.detailId == sourceDetail } == true) {
                "Detail promotion omits its source"
            }
            DetailReviewBody.Promote(
                kindId = document.field("kind_id").identity("Kind"),
                sourceItemId = sourceItem,
                sourceDetailId = sourceDetail,
                definition = SetupDraftCodec.decodeDefinition(document.field("definition")),
                mappings = mappings,
            )
        }
        DetailReviewKind.Retire -> {
            val document = record(value, retireFields, "Detail retirement body")
            // Retirement values are unique per (Item, Detail) pair, checked the same way as
            // promotion mappings.
            val values = document.field("values").array().map(DetailManagementCodec::retirementValue)
            require(values.map { it.itemId to it.detailId }.toSet().size == values.size) {
                "Repeated Detail retirement value"
            }
            DetailReviewBody.Retire(
                definitionId = document.field("definition_id").identity("Definition"),
                expectedDefinition = SetupDraftCodec.decodeDefinition(document.field("expected_definition")),
                values = values,
            )
        }
        DetailReviewKind.RenameChoice -> {
            val document = record(value, renameChoiceFields, "Choice rename body")
            DetailReviewBody.RenameChoice(
                definitionId = document.field("definition_id").identity("Definition"),
                choiceId = document.field("choice_id").identity("Choice"),
                label = document.field("label").text(),
            )
        }
        DetailReviewKind.RetireChoice -> {
            val document = record(value, retireChoiceFields, "Choice retirement body")
            DetailReviewBody.RetireChoice(
                definitionId = document.field("definition_id").identity("Definition"),
                choiceId = document.field("choice_id").identity("Choice"),
            )
        }
    }

    /**
     * Encodes only the body fields. The kind is written separately as the review's `kind` key, and
     * the decoder needs it to pick the field set.
     */
    fun body(value: DetailReviewBody): JsonObject = when (value) {
        is DetailReviewBody.Promote -> obj(
            "kind_id" to JsonPrimitive(value.kindId),
            "source_item_id" to JsonPrimitive(value.sourceItemId),
            "source_detail_id" to JsonPrimitive(value.sourceDetailId),
            "definition" to SetupDraftCodec.encodeDefinition(value.definition),
            "mappings" to value.mappings.array(DetailManagementCodec::promotionMapping),
        )
        is DetailReviewBody.Retire -> obj(
            "definition_id" to JsonPrimitive(value.definitionId),
            "expected_definition" to SetupDraftCodec.encodeDefinition(value.expectedDefinition),
            "values" to value.values.array(DetailManagementCodec::retirementValue),
        )
        is DetailReviewBody.RenameChoice -> obj(
            "definition_id" to JsonPrimitive(value.definitionId),
            "choice_id" to JsonPrimitive(value.choiceId),
            "label" to JsonPrimitive(value.label),
        )
        is DetailReviewBody.RetireChoice -> obj(
            "definition_id" to JsonPrimitive(value.definitionId),
            "choice_id" to JsonPrimitive(value.choiceId),
        )
    }

    /**
     * Encoder counterpart of the JSON `promotionMapping` decoder below.
     */
    private fun promotionMapping(value: DetailPromotionMapping): JsonObject = obj(
        "item_id" to JsonPrimitive(value.itemId),
        "detail_id" to JsonPrimitive(value.detailId),
        "expected" to RetainedAddDraftCodec.encodeDetail(value.expected),
        "choice_id" to value.choiceId.nullableIdentityJson("Choice"),
    )

    private fun promotionMapping(value: JsonElement): DetailPromotionMapping {
        val document = record(value, promotionMappingFields, "Detail promotion mapping")
        val itemId = document.field("item_id").identity("Item")
        val detailId = document.field("detail_id").identity("Detail")
        val expected = RetainedAddDraftCodec.decodeDetail(document.field("expected"))
        // The expected Detail snapshot must be the Detail the mapping names. For example,
        // detail_id x with an expected Detail whose id is y is rejected.
        require(expected.id == detailId) { "Promotion mapping describes another Detail" }
        return DetailPromotionMapping(
            itemId = itemId,
            detailId = detailId,
            expected = expected,
            choiceId = document.field("choice_id").nullableIdentity("Choice"),
        )
    }

    /**
     * Encoder counterpart of the JSON `retirementValue` decoder. A null extra id is written as
     * JSON null.
     */
    private fun retirementValue(value: DetailRetirementValue): JsonObject = obj(
        "item_id" to JsonPrimitive(value.itemId),
        "detail_id" to JsonPrimitive(value.detailId),
        "expected_value" to RetainedAddDraftCodec.encodeDetailValue(value.expectedValue),
        "extra_id" to value.extraId.nullableIdentityJson("extra Detail"),
    )

    /**
     * Decodes one retirement value. The expected value's shape is checked by
     * RetainedAddDraftCodec.
     */
    private fun retirementValue(value: JsonElement): DetailRetirementValue {
        val document = record(value, retirementValueFields, "Detail retirement value")
        return DetailRetirementValue(
            itemId = document.field("item_id").identity("Item"),
            detailId = document.field("detail_id").identity("Detail"),
            expectedValue = RetainedAddDraftCodec.decodeDetailValue(document.field("expected_value")),
            extraId = document.field("extra_id").nullableIdentity("extra Detail"),
        )
    }

    /**
     * Reads the kind first because it selects the body's field set, then checks the body against
     * the top-level definition before decoding affected Items.
     */
    fun review(value: JsonElement): DetailManagementReview {
        val document = record(value, reviewFields, "Detail review")
        val kind = DetailReviewKind.entries.singleOrNull {
            it.wireName == document.field("kind").text()
        } ?: throw IllegalArgumentException("Invalid Detail review kind")
        val definition = SetupDraftCodec.decodeDefinition(document.field("definition"))
        val body = body(kind, document.field("body"))
        validateDefinition(kind, body, definition)
        val affected = document.field("affected").array().map(DetailManagementCodec::affected)
        // Each Item may appear once among the affected entries.
        require(affected.map(DetailAffectedItem::itemId).toSet().size == affected.size) {
            "Repeated affected Item"
        }
        // An entry whose before and after row lists are equal is rejected, so every listed Item
        // actually changes.
        require(affected.all { it.before != it.after }) { "Detail review includes an unchanged Item" }
        return DetailManagementReview(
            actionId = document.field("action_id").identity("Action"),
            kind = kind,
            body = body,
            definition = definition,
            checkpointToken = document.field("checkpoint_token").token(),
            affected = affected,
        )
    }

    /**
     * Copies selections into storage documents with none of the uniqueness or identity checks that
     * `selections` applies.
     */
    fun storageSelections(
        values: List<DetailPromotionSelection>,
    ): List<DetailPromotionSelectionDocument> = values.map { selection ->
        DetailPromotionSelectionDocument(selection.itemId, selection.detailId, selection.choiceId)
    }

    /**
     * Parses the retained string with Wire.decode and runs the full JSON review validation.
     */
    fun restoreReview(value: String): DetailManagementReview = review(Wire.decode(value))

    /**
     * `encode` validates by round trip before Store.encoded turns the JSON into a string.
     */
    fun retainReview(value: DetailManagementReview): String = Store.encoded(encode(value))

    /**
     * The action id and checkpoint token are format-checked while the object is built, so a
     * malformed one throws before the round-trip check.
     */
    fun encode(review: DetailManagementReview): JsonObject = obj(
        "definition" to SetupDraftCodec.encodeDefinition(review.definition),
        "action_id" to JsonPrimitive(review.actionId.checkedIdentity("Action")),
        "kind" to JsonPrimitive(review.kind.wireName),
        "body" to body(review.body),
        "checkpoint_token" to JsonPrimitive(review.checkpointToken.checkedToken()),
        "affected" to review.affected.array(DetailManagementCodec::affected),
    ).also {
        // The encoded form must decode back to the same typed review.
        require(DetailManagementCodec.review(it) == review) { "Invalid typed Detail review" }
    }

    /**
     * Decodes one affected Item. Both row lists go through the strict JSON row decoder.
     */
    private fun affected(value: JsonElement): DetailAffectedItem {
        val document = record(value, affectedFields, "affected Detail Item")
        return DetailAffectedItem(
            itemId = document.field("item_id").identity("Item"),
            context = document.field("context").text(),
            before = rows(document.field("before")),
            after = rows(document.field("after")),
        )
    }

    /**
     * Encodes one affected Item using the JSON row encoder for both lists.
     */
    private fun affected(value: DetailAffectedItem): JsonObject = obj(
        "item_id" to JsonPrimitive(value.itemId),
        "context" to JsonPrimitive(value.context),
        "before" to value.before.array(DetailManagementCodec::row),
        "after" to value.after.array(DetailManagementCodec::row),
    )

    /**
     * Writes `initial_unit` only for Present, so Absent leaves the key out and Present(null)
     * writes JSON null. This matches the `has` test in the decoder.
     */
    private fun row(value: DetailProjectionRow): JsonObject = obj(
        "detail_id" to value.detailId.nullableIdentityJson("Detail"),
        "definition_id" to value.definitionId.nullableIdentityJson("Definition"),
        "label" to JsonPrimitive(value.label),
        "control" to JsonPrimitive(value.control.wireName),
        "recommended" to JsonPrimitive(value.recommended),
        "quantity" to value.quantity.nullableJson(),
        "choices" to value.choices.array(SetupDraftCodec::encodeChoice),
        "value" to (value.value?.let(RetainedAddDraftCodec::encodeDetailValue) ?: JsonNull.INSTANCE),
        "display" to JsonPrimitive(value.display),
        "retired_choice" to JsonPrimitive(value.retiredChoice),
    ).also { element ->
        (value.initialUnit as? DetailInitialUnit.Present)?.let { initial ->
            element.add("initial_unit", initial.unit.nullableJson())
        }
    }

    /**
     * Ties the body to the review's top-level definition. The casts assume the body variant
     * matches the kind, which the JSON path guarantees by decoding the body for that kind.
     */
    private fun validateDefinition(kind: DetailReviewKind, body: DetailReviewBody, definition: DetailDefinition) {
        if (kind == DetailReviewKind.Promote) {
            val promote = body as DetailReviewBody.Promote
            require(promote.definition == definition) { "Detail promotion definitions disagree" }
        } else if (kind == DetailReviewKind.Retire) {
            val retire = body as DetailReviewBody.Retire
            // Retirement needs both the full expected definition and its id to agree with the
            // top-level definition.
            require(retire.expectedDefinition == definition && retire.definitionId == definition.id.value) {
                "Detail retirement definitions disagree"
            }
        } else {
            val definitionId = when (body) {
                is DetailReviewBody.RenameChoice -> body.definitionId
                is DetailReviewBody.RetireChoice -> body.definitionId
                else -> error("Unexpected Detail review body")
            }
            val choiceId = when (body) {
                is DetailReviewBody.RenameChoice -> body.choiceId
                is DetailReviewBody.RetireChoice -> body.choiceId
                else -> error("Unexpected Detail review body")
            }
            // A definition whose control is not Choice gives null options, and the `== true` test
            // then fails the review.
            val control = definition.control as? DefinitionControl.Choice
            require(definition.id.value == definitionId && control?.options?.any { it.id.value == choiceId } == true) {
                "Choice review does not match its Definition"
            }
        }
    }

    /**
     * Maps a retained value variant to the control it belongs to. Used to compare a row's value
     * with its declared control.
     */
    private fun RetainedDetailValue.control(): DetailControl = when (this) {
        is RetainedDetailValue.Text -> DetailControl.Text
        is RetainedDetailValue.Number -> DetailControl.Number
        is RetainedDetailValue.Date -> DetailControl.Date
        is RetainedDetailValue.BooleanValue -> DetailControl.BooleanValue
        is RetainedDetailValue.Choice -> DetailControl.Choice
    }

    /**
     * Field-for-field copy from the storage value variants to the retained ones.
     */
    private fun ProjectedDetailValue.toRetained(): RetainedDetailValue = when (this) {
        is ProjectedDetailValue.Text -> RetainedDetailValue.Text(text)
        is ProjectedDetailValue.Number -> RetainedDetailValue.Number(decimal, unit)
        is ProjectedDetailValue.Date -> RetainedDetailValue.Date(date)
        is ProjectedDetailValue.BooleanValue -> RetainedDetailValue.BooleanValue(value)
        is ProjectedDetailValue.Choice -> RetainedDetailValue.Choice(choiceId)
    }

    /**
     * Shorthand for objects with no optional keys.
     */
    private fun record(value: JsonElement, required: Set<String>, context: String): JsonObject =
        record(value, required, emptySet(), context)

    private fun record(
        value: JsonElement,
        required: Set<String>,
        optional: Set<String>,
        context: String,
    ): JsonObject {
        val document = value.objectValue(context)
        // Every required key must be present and no other keys are allowed. With required {a, b}
        // and optional {c}: {a, b, c} passes, while {a} and {a, b, d} fail.
        require(document.keySet().containsAll(required) && document.keySet().all { it in required || it in optional }) {
            "Invalid $context fields"
        }
        return document
    }

    private fun JsonElement.objectValue(context: String): JsonObject =
        takeIf { it.isJsonObject }?.asJsonObject ?: throw IllegalArgumentException("Invalid $context object")

    /**
     * A missing key throws. A key holding JSON null is returned as JsonNull for the nullable
     * readers to handle.
     */
    private fun JsonObject.field(name: String): JsonElement = this[name]
        ?: throw IllegalArgumentException("Missing Detail-management field")

    private fun JsonElement.array(): JsonArray =
        takeIf { it.isJsonArray }?.asJsonArray ?: throw IllegalArgumentException("Invalid Detail-management list")

    /**
     * Only JSON strings are accepted. A number or boolean primitive is rejected instead of being
     * coerced by `asString`.
     */
    private fun JsonElement.text(): String =
        takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            ?: throw IllegalArgumentException("Invalid Detail-management text")

    /**
     * JSON null becomes Kotlin null. Any other element must be a string.
     */
    private fun JsonElement.nullableText(): String? = if (isJsonNull) null else text()

    /**
     * Only a real JSON boolean is accepted. The string "true" or the number 1 throws.
     */
    private fun JsonElement.flag(): Boolean =
        (takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
            ?: throw IllegalArgumentException("Invalid Detail-management flag")).asBoolean

    private fun JsonElement.identity(kind: String): String = text().checkedIdentity(kind)

    private fun JsonElement.nullableIdentity(kind: String): String? = if (isJsonNull) null else identity(kind)

    /**
     * The whole string must be exactly 32 lowercase hex characters. Uppercase letters, padding or
     * other lengths throw.
     */
    private fun String.checkedIdentity(kind: String): String {
        require(Regex("[0-9a-f]{32}").matches(this)) { "Invalid $kind identity" }
        return this
    }

    private fun JsonElement.token(): String = text().checkedToken()

    /**
     * Same style of check as identities, but with exactly 64 lowercase hex characters.
     */
    private fun String.checkedToken(): String {
        require(Regex("[0-9a-f]{64}").matches(this)) { "Invalid Detail checkpoint" }
        return this
    }

    /**
     * Null becomes JsonNull. Any other string is written unchecked.
     */
    private fun String?.nullableJson(): JsonElement = this?.let(::JsonPrimitive) ?: JsonNull.INSTANCE

    /**
     * Null becomes JsonNull. A non-null value must pass `checkedIdentity` before it is written.
     */
    private fun String?.nullableIdentityJson(kind: String): JsonElement =
        this?.checkedIdentity(kind)?.let(::JsonPrimitive) ?: JsonNull.INSTANCE

    /**
     * Adds the fields in the given order. A repeated name would replace the earlier value, as
     * JsonObject.add does.
     */
    private fun obj(vararg fields: Pair<String, JsonElement>) = JsonObject().also { output ->
        fields.forEach { (name, value) -> output.add(name, value) }
    }

    /**
     * Encodes every element in list order into a new JsonArray.
     */
    private fun <T> List<T>.array(encode: (T) -> JsonElement): JsonArray = JsonArray().also { output ->
        forEach { output.add(encode(it)) }
    }

    private val promotionMappingFields = setOf("item_id", "detail_id", "expected", "choice_id")
    private val retirementValueFields = setOf("item_id", "detail_id", "expected_value", "extra_id")
    private val affectedFields = setOf("item_id", "context", "before", "after")
    private val promoteFields = setOf("kind_id", "source_item_id", "source_detail_id", "definition", "mappings")
    private val retireFields = setOf("definition_id", "expected_definition", "values")
    private val renameChoiceFields = setOf("definition_id", "choice_id", "label")
    private val retireChoiceFields = setOf("definition_id", "choice_id")
}
