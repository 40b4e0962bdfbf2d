/*
 * Converts the Item editor's snapshot and change documents, and the Detail review documents, to
 * and from Gson JsonObject trees, building objects with Store.obj and using the field name
 * constants at the end as keys. Each decoder is strict: it requires the object's key set to equal
 * an exact set, and the required helper throws when a field is absent, so extra or missing keys
 * fail before values are read. decodeReview reads the operation kind first, passes the body to
 * decodeBody to pick the matching shape, and then checks that the body's Definition id agrees with
 * the top-level Definition. The promotionInput, retirementInput and choiceInput helpers build
 * DetailReviewInput values from inventory state for the four review operations.
 */
package com.norsarix.storage

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norsarix.reconciliation.DefinitionControl
import com.norsarix.reconciliation.DefinitionId
import com.norsarix.reconciliation.DetailDefinition
import com.norsarix.reconciliation.DetailProjectionCodec
import com.norsarix.reconciliation.InventoryReader
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.InventorySnapshotCodec
import com.norsarix.reconciliation.ProjectedDetailControl
import com.norsarix.reconciliation.ProjectedDetailRow
import com.norsarix.reconciliation.ProjectedDetailValue
import com.norsarix.reconciliation.Quantity
import com.norsarix.reconciliation.SetupDocumentCodec
import com.norsarix.reconciliation.SnapshotDetail
import com.norsarix.reconciliation.SnapshotItem

/**
 * A stateless singleton whose members are only functions and constants, so its calls need no
 * particular order and share no state.
 */
object EditingDocumentCodec {
    /**
     * The item is written as its retainedEnvelope rather than re-encoded field by field, and
     * owners are flattened by owners() into one object keyed by owner id.
     */
    fun snapshot(value: EditorSnapshotDocument): JsonObject {
        return Store.obj(
            ITEM to value.item.retainedEnvelope,
            ROWS to DetailProjectionCodec.rows(value.rows),
            OWNERS to owners(value.inventory),
            KIND_LABEL to value.kindLabel,
        )
    }

    /**
     * Wraps the encoded changes together with the id of the item they apply to. The changes
     * encoding comes from changes(), so its keys are the same four that decodeChanges requires.
     */
    fun editorBody(
        itemId: String,
        changes: EditorChangesDocument,
    ): JsonObject {
        return Store.obj(
            ITEM_ID to itemId,
            CHANGES to changes(changes),
        )
    }

    /**
     * The details are encoded by InventorySnapshotCodec.details, and decodeChanges reads each one
     * back with InventoryReader.detail.
     */
    fun changes(value: EditorChangesDocument): JsonObject {
        return Store.obj(
            NAME to value.name,
            DESCRIPTION to value.description,
            OWNER_ID to value.ownerId,
            DETAILS to InventorySnapshotCodec.details(value.details),
        )
    }

    fun decodeChanges(value: JsonObject): EditorChangesDocument {
        // The key set must match exactly. A partial save, such as one carrying only name, or one
        // with an extra key, is rejected with this message before any field is read.
        require(
            value.keySet() == setOf(
                NAME,
                DESCRIPTION,
                OWNER_ID,
                DETAILS,
            ),
        ) { "Save the whole Item editor together." }
        // A field that is present but holds JSON null passes required, because Gson returns
        // JsonNull rather than null for it, and then fails at asString.
        return EditorChangesDocument(
            name = required(value, NAME).asString,
            description = required(value, DESCRIPTION).asString,
            ownerId = required(value, OWNER_ID).asString,
            details = required(value, DETAILS).asJsonArray.map { element ->
                InventoryReader.detail(element.asJsonObject)
            },
        )
    }

    /**
     * Builds a Promote review that turns an extra Detail on source into a new Definition with id
     * definitionId. The Definition takes recommended as given and a fixed false for its fourth
     * constructor argument.
     */
    fun promotionInput(
        definitionId: String,
        inventory: InventorySnapshot,
        source: SnapshotItem,
        extra: SnapshotDetail,
        row: ProjectedDetailRow,
        selections: List<DetailPromotionSelectionDocument>,
        recommended: Boolean,
    ): DetailReviewInput {
        val id = DefinitionId(definitionId)
        // A detail with no label is rejected. Otherwise its label becomes the new Definition's
        // label.
        val label = extra.label
            ?: throw IllegalArgumentException("Only an extra Detail can be promoted.")
        // The when over the projected control covers every case, so the row's control fully
        // decides the Definition control; only Number and Choice carry extra data from the row.
        val control = when (row.control) {
            ProjectedDetailControl.Text -> DefinitionControl.Text
            // The quantity is looked up by wire name with single, which throws if no Quantity
            // entry, or more than one, has that wireName. A null row.quantity gives a Number
            // control with a null quantity.
            ProjectedDetailControl.Number -> DefinitionControl.Number(
                row.quantity?.let { value ->
                    Quantity.entries.single { it.wireName == value }
                },
            )
            ProjectedDetailControl.Date -> DefinitionControl.Date
            ProjectedDetailControl.BooleanValue -> DefinitionControl.Boolean
            ProjectedDetailControl.Choice -> DefinitionControl.Choice(row.choices)
        }
        val definition = DetailDefinition(
            id,
            label,
            recommended,
            false,
            control,
        )
        // The source detail is always the first mapping, with a null choiceId, followed by the
        // caller's selections in their given order. A caller selection that repeats the source
        // detail is kept as a second entry.
        val mappingSelections = buildList {
            add(
                DetailPromotionSelectionDocument(
                    itemId = source.id,
                    detailId = extra.id,
                    choiceId = null,
                ),
            )
            addAll(selections)
        }
        val body = DetailReviewBodyDocument.Promote(
            kindId = source.kindId,
            sourceItemId = source.id,
            sourceDetailId = extra.id,
            definition = definition,
            mappings = mappingSelections.map { selection ->
                val item = inventory.item(selection.itemId)
                // expected records the detail as it stands in the inventory now. single throws if
                // the selected item has no detail with that id or has more than one.
                DetailPromotionMappingDocument(
                    itemId = selection.itemId,
                    detailId = selection.detailId,
                    expected = item.details.single { it.id == selection.detailId },
                    choiceId = selection.choiceId,
                )
            },
        )
        return DetailReviewInput(definition, body)
    }

    /**
     * Builds a Retire review that lists every detail in the inventory whose definitionId equals
     * the retiring Definition's id, with each detail's current value recorded as its expected
     * value.
     */
    fun retirementInput(
        definition: DetailDefinition,
        inventory: InventorySnapshot,
        newId: () -> String,
    ): DetailReviewInput {
        // Items are walked in sorted key order, so the values list is ordered by item id and then
        // by detail order within each item. For example, items keyed "b" and "a" yield the rows of
        // "a" first. newId runs once for each detail whose value is not Text(""). With three
        // matching details, one of them Text(""), it is called twice, and that one row gets a null
        // extraId.
        return DetailReviewInput(
            definition = definition,
            body = DetailReviewBodyDocument.Retire(
                definitionId = definition.id.value,
                expectedDefinition = definition,
                values = inventory.items.toSortedMap().flatMap { (itemId, item) ->
                    item.details
                        .filter { it.definitionId == definition.id.value }
                        .map { detail ->
                            DetailRetirementValueDocument(
                                itemId = itemId,
                                detailId = detail.id,
                                expectedValue = detail.value,
                                extraId = detail.value
                                    .takeUnless { it == ProjectedDetailValue.Text("") }
                                    ?.let { newId() },
                            )
                        }
                }.toList(),
            ),
        )
    }

    /**
     * A null label selects RetireChoice, and any non-null label selects RenameChoice with that
     * label. Both bodies take the Definition's id.
     */
    fun choiceInput(
        definition: DetailDefinition,
        choiceId: String,
        label: String?,
    ): DetailReviewInput {
        return DetailReviewInput(
            definition = definition,
            body = if (label == null) {
                DetailReviewBodyDocument.RetireChoice(definition.id.value, choiceId)
            } else {
                DetailReviewBodyDocument.RenameChoice(definition.id.value, choiceId, label)
            },
        )
    }

    /**
     * Writes the kind by its wireName and the body through body(). decodeReview reads the kind
     * first so that it can decode the body.
     */
    fun review(value: DetailReviewDocument): JsonObject {
        return Store.obj(
            DEFINITION to SetupDocumentCodec.definition(value.definition),
            ACTION_ID to value.actionId.value,
            KIND to value.kind.wireName,
            BODY to body(value.body),
            CHECKPOINT_TOKEN to value.checkpointToken,
            AFFECTED to JsonArray().apply {
                // Affected rows keep their list order. Each row carries its before and after
                // projections encoded by DetailProjectionCodec.rows, which decodeReview reads back
                // with admitRows.
                value.affected.forEach { row ->
                    add(
                        Store.obj(
                            ITEM_ID to row.itemId,
                            CONTEXT to row.context,
                            BEFORE to DetailProjectionCodec.rows(row.before),
                            AFTER to DetailProjectionCodec.rows(row.after),
                        ),
                    )
                }
            },
        )
    }

    fun decodeReview(value: JsonObject): DetailReviewDocument {
        require(
            value.keySet() == setOf(
                DEFINITION,
                ACTION_ID,
                KIND,
                BODY,
                CHECKPOINT_TOKEN,
                AFFECTED,
            ),
        ) { "Invalid Detail review document" }
        // Admission of the Definition is left to SetupDocumentCodec.admitDefinition, before the
        // body is examined.
        val definition = SetupDocumentCodec.admitDefinition(required(value, DEFINITION))
        // The kind must be decoded before the body, because decodeBody uses it to choose the
        // expected key set and document type.
        val kind = DetailReviewOperationKind.fromWire(required(value, KIND).asString)
        val actionId = ReplicaOperationId(required(value, ACTION_ID).asString)
        val document = DetailReviewDocument(
            definition = definition,
            actionId = actionId,
            body = decodeBody(required(value, BODY).asJsonObject, kind),
            checkpointToken = required(value, CHECKPOINT_TOKEN).asString,
            affected = required(value, AFFECTED).asJsonArray.map { element ->
                val row = element.asJsonObject
                DetailAffectedDocument(
                    itemId = required(row, ITEM_ID).asString,
                    context = required(row, CONTEXT).asString,
                    before = DetailProjectionCodec.admitRows(required(row, BEFORE).asJsonArray),
                    after = DetailProjectionCodec.admitRows(required(row, AFTER).asJsonArray),
                )
            },
        )
        // This cross-check runs only after the full decode. For example, a RenameChoice body with
        // definition_id "d2" under a Definition whose id is "d1" is rejected. For Promote, the
        // compared id is the one inside the body's embedded definition.
        require(definitionId(document.body) == definition.id.value) {
            "Detail review Definition and body disagree"
        }
        return document
    }

    /**
     * The when covers all four body kinds, and each object uses the key names that decodeBody
     * requires for that kind. The kind itself is not written here; review() writes it beside the
     * body.
     */
    fun body(value: DetailReviewBodyDocument): JsonObject {
        return when (value) {
            is DetailReviewBodyDocument.Promote -> Store.obj(
                KIND_ID to value.kindId,
                SOURCE_ITEM_ID to value.sourceItemId,
                SOURCE_DETAIL_ID to value.sourceDetailId,
                DEFINITION to SetupDocumentCodec.definition(value.definition),
                MAPPINGS to JsonArray().apply {
                    // Each mapping's expected detail is written as its retainedEnvelope and read
                    // back by decodeBody through InventoryReader.detail.
                    value.mappings.forEach { mapping ->
                        add(
                            Store.obj(
                                ITEM_ID to mapping.itemId,
                                DETAIL_ID to mapping.detailId,
                                EXPECTED to mapping.expected.retainedEnvelope,
                                CHOICE_ID to mapping.choiceId,
                            ),
                        )
                    }
                },
            )
            is DetailReviewBodyDocument.Retire -> Store.obj(
                DEFINITION_ID to value.definitionId,
                EXPECTED_DEFINITION to SetupDocumentCodec.definition(value.expectedDefinition),
                VALUES to JsonArray().apply {
                    // Expected values go through DetailProjectionCodec.value and come back through
                    // admitValue.
                    value.values.forEach { row ->
                        add(
                            Store.obj(
                                ITEM_ID to row.itemId,
                                DETAIL_ID to row.detailId,
                                EXPECTED_VALUE to DetailProjectionCodec.value(row.expectedValue),
                                EXTRA_ID to row.extraId,
                            ),
                        )
                    }
                },
            )
            is DetailReviewBodyDocument.RenameChoice -> Store.obj(
                DEFINITION_ID to value.definitionId,
                CHOICE_ID to value.choiceId,
                LABEL to value.label,
            )
            is DetailReviewBodyDocument.RetireChoice -> Store.obj(
                DEFINITION_ID to value.definitionId,
                CHOICE_ID to value.choiceId,
            )
        }
    }

    /**
     * Each branch first requires the exact key set for its kind. A mismatch throws
     * IllegalArgumentException with Kotlin's default requirement message, not a field-specific
     * one.
     */
    private fun decodeBody(
        value: JsonObject,
        kind: DetailReviewOperationKind,
    ): DetailReviewBodyDocument {
        return when (kind) {
            DetailReviewOperationKind.Promote -> {
                require(value.keySet() == setOf(KIND_ID, SOURCE_ITEM_ID, SOURCE_DETAIL_ID, DEFINITION, MAPPINGS))
                DetailReviewBodyDocument.Promote(
                    kindId = required(value, KIND_ID).asString,
                    sourceItemId = required(value, SOURCE_ITEM_ID).asString,
                    sourceDetailId = required(value, SOURCE_DETAIL_ID).asString,
                    definition = SetupDocumentCodec.admitDefinition(required(value, DEFINITION)),
                    mappings = required(value, MAPPINGS).asJsonArray.map { element ->
                        val mapping = element.asJsonObject
                        // Every mapping object is checked for its own exact key set too, so the
                        // check is not limited to the top level.
                        require(
                            mapping.keySet() == setOf(
                                ITEM_ID,
                                DETAIL_ID,
                                EXPECTED,
                                CHOICE_ID,
                            ),
                        )
                        DetailPromotionMappingDocument(
                            itemId = required(mapping, ITEM_ID).asString,
                            detailId = required(mapping, DETAIL_ID).asString,
                            expected = InventoryReader.detail(required(mapping, EXPECTED).asJsonObject),
                            choiceId = nullableText(required(mapping, CHOICE_ID)),
                        )
                    },
                )
            }
            DetailReviewOperationKind.Retire -> {
                require(value.keySet() == setOf(DEFINITION_ID, EXPECTED_DEFINITION, VALUES))
                DetailReviewBodyDocument.Retire(
                    definitionId = required(value, DEFINITION_ID).asString,
                    expectedDefinition = SetupDocumentCodec.admitDefinition(
                        required(value, EXPECTED_DEFINITION),
                    ),
                    values = required(value, VALUES).asJsonArray.map { element ->
                        val row = element.asJsonObject
                        // Every retirement row must carry extra_id, even when its value is JSON
                        // null.
                        require(
                            row.keySet() == setOf(
                                ITEM_ID,
                                DETAIL_ID,
                                EXPECTED_VALUE,
                                EXTRA_ID,
                            ),
                        )
                        DetailRetirementValueDocument(
                            itemId = required(row, ITEM_ID).asString,
                            detailId = required(row, DETAIL_ID).asString,
                            expectedValue = DetailProjectionCodec.admitValue(
                                required(row, EXPECTED_VALUE),
                            ),
                            extraId = nullableText(required(row, EXTRA_ID)),
                        )
                    },
                )
            }
            DetailReviewOperationKind.RenameChoice -> {
                require(value.keySet() == setOf(DEFINITION_ID, CHOICE_ID, LABEL))
                DetailReviewBodyDocument.RenameChoice(
                    definitionId = required(value, DEFINITION_ID).asString,
                    choiceId = required(value, CHOICE_ID).asString,
                    label = required(value, LABEL).asString,
                )
            }
            DetailReviewOperationKind.RetireChoice -> {
                require(value.keySet() == setOf(DEFINITION_ID, CHOICE_ID))
                DetailReviewBodyDocument.RetireChoice(
                    definitionId = required(value, DEFINITION_ID).asString,
                    choiceId = required(value, CHOICE_ID).asString,
                )
            }
        }
    }

    /**
     * Promote has no definition_id field, so its id is taken from the embedded definition. The
     * other three kinds store the id directly.
     */
    private fun definitionId(body: DetailReviewBodyDocument): String {
        return when (body) {
            is DetailReviewBodyDocument.Promote -> body.definition.id.value
            is DetailReviewBodyDocument.Retire -> body.definitionId
            is DetailReviewBodyDocument.RenameChoice -> body.definitionId
            is DetailReviewBodyDocument.RetireChoice -> body.definitionId
        }
    }

    /**
     * Builds one entry per owner, keyed by owner id in the map's iteration order, with each value
     * holding name and person_id.
     */
    private fun owners(inventory: InventorySnapshot): JsonObject {
        return JsonObject().apply {
            inventory.owners.forEach { (id, owner) ->
                add(
                    id,
                    Store.obj(
                        NAME to owner.name,
                        PERSON_ID to owner.personId,
                    ),
                )
            }
        }
    }

    /**
     * JSON null becomes Kotlin null. Any other element goes through asString, so a JSON number is
     * returned as its text.
     */
    private fun nullableText(element: JsonElement): String? {
        return if (element.isJsonNull) null else element.asString
    }

    /**
     * Only checks that the field is present. A missing field raises IllegalStateException from
     * checkNotNull, a different exception type from the IllegalArgumentException a failed key-set
     * require raises.
     */
    private fun required(value: JsonObject, name: String): JsonElement {
        return checkNotNull(value.get(name)) { "Missing editor document field" }
    }

    /**
     * These wire field names are shared by the encoders and decoders. Renaming one changes both
     * directions at once, and documents written under the old name will then fail the exact
     * key-set checks.
     */
    private const val ITEM = "item"
    private const val ROWS = "rows"
    private const val OWNERS = "owners"
    private const val KIND_LABEL = "kind_label"
    private const val ITEM_ID = "item_id"
    private const val CHANGES = "changes"
    private const val NAME = "name"
    private const val DESCRIPTION = "description"
    private const val OWNER_ID = "owner_id"
    private const val PERSON_ID = "person_id"
    private const val DETAILS = "details"
    private const val DEFINITION = "definition"
    private const val ACTION_ID = "action_id"
    private const val KIND = "kind"
    private const val BODY = "body"
    private const val CHECKPOINT_TOKEN = "checkpoint_token"
    private const val AFFECTED = "affected"
    private const val CONTEXT = "context"
    private const val BEFORE = "before"
    private const val AFTER = "after"
    private const val KIND_ID = "kind_id"
    private const val SOURCE_ITEM_ID = "source_item_id"
    private const val SOURCE_DETAIL_ID = "source_detail_id"
    private const val MAPPINGS = "mappings"
    private const val DETAIL_ID = "detail_id"
    private const val EXPECTED = "expected"
    private const val CHOICE_ID = "choice_id"
    private const val DEFINITION_ID = "definition_id"
    private const val EXPECTED_DEFINITION = "expected_definition"
    private const val VALUES = "values"
    private const val EXPECTED_VALUE = "expected_value"
    private const val EXTRA_ID = "extra_id"
    private const val LABEL = "label"
    private const val CONTROL = "control"
    private const val RECOMMENDED = "recommended"
    private const val RETIRED = "retired"
    private const val CHOICES = "choices"
    private const val QUANTITY = "quantity"
    private const val ID = "id"
}
