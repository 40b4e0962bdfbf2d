/*
 * Translates correction drafts, reviews, proposals, filing options, replacements and operations
 * between Gson JSON trees, storage documents, reconciliation values and the application's
 * correction types. Every JSON reader first passes its object through record or exact, which
 * reject both missing and unexpected keys, and then reads each field with a typed reader (text,
 * id, digest, counter, flag, wholeNumber) that enforces its format. The proposals, filing and
 * review readers also compare what they decoded against a CorrectionDraft, so the draft must be
 * decoded before them. The encoders encodeReplacement and encodeMapping decode their own output
 * and compare it with the input, so a value the readers would refuse fails when it is written. The
 * object holds only constant key names and key sets, with no mutable state.
 */
package com.norsarix.app.ui.correction

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.norsarix.app.ai.RetainedAddDraftCodec
import com.norsarix.app.ai.RetainedPhoto
import com.norsarix.app.ai.RetainedPhotoMedia
import com.norsarix.app.data.model.SetupDraftCodec
import com.norsarix.app.ui.editor.DetailManagementCodec
import com.norsarix.app.ui.editor.DetailProjectionRow
import com.norsarix.reconciliation.CorrectionFilingProblem
import com.norsarix.reconciliation.CorrectionFilingProjection
import com.norsarix.reconciliation.DetailDefinition
import com.norsarix.reconciliation.DetailValues
import com.norsarix.reconciliation.Details
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.KindId
import com.norsarix.reconciliation.Setup
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.SnapshotFiling
import com.norsarix.reconciliation.toWire
import com.norsarix.storage.CorrectionBodyDocument
import com.norsarix.storage.CorrectionConversionDocument
import com.norsarix.storage.CorrectionConversionReviewDocument
import com.norsarix.storage.CorrectionDraftDocument
import com.norsarix.storage.CorrectionExpectedDocument
import com.norsarix.storage.CorrectionMappingDocument
import com.norsarix.storage.CorrectionNumberValueDocument
import com.norsarix.storage.CorrectionOperationKind
import com.norsarix.storage.CorrectionRepairDocument
import com.norsarix.storage.CorrectionReviewDocument
import com.norsarix.storage.ReplacementDraftDocument
import com.norsarix.storage.ReplicaDocumentCodec
import com.norsarix.storage.ReplicaOperationDescriptor
import com.norsarix.storage.ReplicaOperationId

/** Store-boundary translation between versioned Correction documents and domain values. */
object CorrectionCodec {
    /**
     * Keys a JSON draft must carry; "replacement" is passed separately as the only optional key,
     * so a draft without it decodes with a null replacement.
     */
    private val DRAFT_FIELDS = setOf("draft_id", "kind", "before", "setup", "body", "checkpoint_token",
        "review_handle")
    /**
     * Review keys; before_rows and after_rows hold per-Item Detail projections that projectedRows
     * checks against the before and after Inventories.
     */
    private val REVIEW_FIELDS = setOf("inventory_id", "action_id", "kind", "body", "checkpoint_token",
        "before", "after", "attempted", "before_rows", "after_rows")
    private val REPLACEMENT_FIELDS = setOf("original_id", "cancel_id", "intent")
    /**
     * Inventory keys; "schema" is required and inventory() accepts only the value 2.
     */
    private val INVENTORY_FIELDS = setOf("inventory_id", "name", "schema", "setup", "owners",
        "default_owner_id", "items", "deleted_ids", "associations")
    private val OWNER_FIELDS = setOf("name", "person_id")
    private val ASSOCIATION_FIELDS = setOf("ends", "role", "role_item_id")
    /**
     * Item keys; "file_in" holds one of the three filing shapes read by the JSON filing reader,
     * and "details" holds retained Detail envelopes.
     */
    private val ITEM_FIELDS = setOf("id", "name", "description", "kind_id", "owner_id", "file_in",
        "part_of", "details", "photos")
    private val PHOTO_FIELDS = setOf("id", "blob_id", "media_type")
    /**
     * Body keys for an Item correction; the anchor item_id is present here and absent from the
     * Setup-replacement set below, so one body cannot satisfy both kinds.
     */
    private val ITEM_BODY_FIELDS = setOf("item_id", "expected_setup", "repairs")
    /**
     * Body keys for a Setup replacement; "setup" carries the replacement Setup next to the
     * expected one.
     */
    private val SETUP_BODY_FIELDS = setOf("expected_setup", "setup", "repairs")
    /**
     * Repair keys; in a repair the "details" key holds mapping objects, not Detail values, while
     * "expected" holds the Item's source state.
     */
    private val REPAIR_FIELDS = setOf("item_id", "expected", "kind_id", "file_in", "details")
    private val EXPECTED_FIELDS = setOf("kind_id", "file_in", "details")
    private val PROPOSAL_FIELDS = setOf("item_id", "kind_id", "rows")
    private val PROPOSAL_ROW_FIELDS = setOf("source", "label", "display", "quantity", "choices",
        "mapping", "candidates")
    /**
     * Candidate keys; the decoded definition must equal the destination Kind's definition with the
     * same id.
     */
    private val CANDIDATE_FIELDS = setOf("definition", "same_identity", "same_label", "requires_choice")
    private val MAPPING_FIELDS = setOf("detail_id", "definition_id", "choice_id", "conversion")
    /**
     * Conversion keys; "review" nests an object with the CONVERSION_REVIEW_FIELDS keys.
     */
    private val CONVERSION_FIELDS = setOf("target_unit", "places", "review")
    private val CONVERSION_REVIEW_FIELDS = setOf("source", "target_unit", "exact", "proposed",
        "rounded", "requires_confirmation")
    /**
     * Number keys; "control" must hold the text "number" for number() to accept it.
     */
    private val NUMBER_FIELDS = setOf("control", "decimal", "unit")
    /**
     * Only key of the object form of a filing, which marks an Item whose container was deleted.
     */
    private val NEEDS_LOCATION_FIELDS = setOf("needs_location")
    private val FILING_FIELDS = setOf("item_id", "current_code", "issues", "destinations")
    private val FILING_ISSUE_FIELDS = setOf("item_id", "code")
    private val DESTINATION_FIELDS = setOf("id", "path", "kind")
    /**
     * Keys of a version-1 correction operation; sequence, observed_revision and logical_time are
     * decimal strings checked by checkedCounter.
     */
    private val OPERATION_FIELDS = setOf("version", "id", "inventory_id", "replica_id", "sequence",
        "observed_revision", "logical_time", "requires", "kind", "body")

    /**
     * Key names shared by the readers and the writers; renaming one changes the wire format in
     * both directions.
     */
    private const val SCHEMA = "schema"
    private const val NAME = "name"
    private const val PERSON_ID = "person_id"
    private const val DEFAULT_OWNER_ID = "default_owner_id"
    private const val SETUP = "setup"
    private const val ITEMS = "items"
    private const val DELETED_IDS = "deleted_ids"
    private const val ASSOCIATIONS = "associations"
    private const val OWNERS = "owners"
    private const val ENDS = "ends"
    private const val ROLE = "role"
    private const val ROLE_ITEM_ID = "role_item_id"
    private const val ID = "id"
    private const val BLOB_ID = "blob_id"
    private const val MEDIA_TYPE = "media_type"
    private const val DESCRIPTION = "description"
    private const val OWNER_ID = "owner_id"
    private const val FILE_IN = "file_in"
    private const val PART_OF = "part_of"
    private const val DETAILS = "details"
    private const val PHOTOS = "photos"
    private const val ORIGINAL_ID = "original_id"
    private const val CANCEL_ID = "cancel_id"
    private const val INTENT = "intent"
    private const val KIND = "kind"
    private const val BODY = "body"
    private const val CHECKPOINT_TOKEN = "checkpoint_token"
    private const val REVIEW_HANDLE = "review_handle"
    private const val BEFORE = "before"
    private const val AFTER = "after"
    private const val BEFORE_ROWS = "before_rows"
    private const val AFTER_ROWS = "after_rows"
    private const val ATTEMPTED = "attempted"
    private const val INVENTORY_ID = "inventory_id"
    private const val ACTION_ID = "action_id"
    private const val REPLACEMENT = "replacement"
    private const val ROWS = "rows"
    private const val EXPECTED = "expected"
    private const val KIND_ID = "kind_id"
    private const val REPAIRS = "repairs"
    private const val EXPECTED_SETUP = "expected_setup"
    private const val ITEM_ID = "item_id"
    private const val MAPPING = "mapping"
    private const val CANDIDATES = "candidates"
    private const val SOURCE = "source"
    private const val LABEL = "label"
    private const val DISPLAY = "display"
    private const val QUANTITY = "quantity"
    private const val CHOICES = "choices"
    private const val DEFINITION = "definition"
    private const val SAME_IDENTITY = "same_identity"
    private const val SAME_LABEL = "same_label"
    private const val REQUIRES_CHOICE = "requires_choice"
    private const val DEFINITION_ID = "definition_id"
    private const val CHOICE_ID = "choice_id"
    private const val CONVERSION = "conversion"
    private const val TARGET_UNIT = "target_unit"
    private const val PLACES = "places"
    private const val REVIEW = "review"
    private const val EXACT = "exact"
    private const val PROPOSED = "proposed"
    private const val ROUNDED = "rounded"
    private const val REQUIRES_CONFIRMATION = "requires_confirmation"
    private const val CONTROL = "control"
    private const val DECIMAL = "decimal"
    private const val UNIT = "unit"
    private const val CURRENT_CODE = "current_code"
    private const val ISSUES = "issues"
    private const val DESTINATIONS = "destinations"
    private const val NEEDS_LOCATION = "needs_location"
    private const val CODE = "code"
    private const val PATH = "path"
    private const val VERSION = "version"
    private const val SEQUENCE = "sequence"
    private const val OBSERVED_REVISION = "observed_revision"
    private const val LOGICAL_TIME = "logical_time"
    private const val REQUIRES = "requires"

    /**
     * Builds a draft from its storage document field by field, without the id and digest format
     * checks the JSON overload applies; the Inventory, body and replacement go through their own
     * document overloads.
     */
    fun draft(value: CorrectionDraftDocument): CorrectionDraft = CorrectionDraft(
        draftId = value.draftId,
        kind = value.kind.kind(),
        before = inventory(value.before),
        setup = value.setup,
        body = body(value.body),
        checkpointToken = value.checkpointToken,
        reviewHandle = value.reviewHandle,
        replacement = value.replacement?.let(::replacement),
    )

    /**
     * Kind is read before the body because it decides which key set the body must have. Ids must
     * be 32 lowercase hex characters, the checkpoint token 64, and review_handle may be JSON null.
     * When a "replacement" key is present it must hold an object, because a JSON null there fails
     * record's object check.
     */
    fun draft(value: JsonElement): CorrectionDraft {
        val obj = record(value, DRAFT_FIELDS, setOf(REPLACEMENT), "correction draft")
        val kind = kind(field(obj, KIND))
        val before = inventory(field(obj, BEFORE))
        val target = setup(field(obj, SETUP))
        val body = body(field(obj, BODY), kind)
        return CorrectionDraft(
            draftId = id(field(obj, "draft_id"), "draft"),
            kind = kind,
            before = before,
            setup = target,
            body = body,
            checkpointToken = digest(field(obj, CHECKPOINT_TOKEN), "checkpoint"),
            reviewHandle = nullableId(field(obj, REVIEW_HANDLE), "review"),
            replacement = obj[REPLACEMENT]?.let(::replacement),
        )
    }

    /**
     * Each object key must be an Item identity equal to its proposal's item_id. Each proposal's
     * rows are resolved against the Kinds in draft.setup, and validateProposals then matches the
     * whole map against the draft's repairs.
     */
    fun proposals(value: JsonElement, draft: CorrectionDraft): CorrectionProposals {
        val obj = objectValue(value, "correction proposals")
        val admitted = obj.entrySet().associate { (key, item) ->
            val itemId = checkedId(key, "proposal Item")
            val proposal = proposal(item, draft.setup)
            require(proposal.itemId == itemId) { "Correction proposal key disagrees" }
            itemId to proposal
        }
        validateProposals(admitted, draft)
        return CorrectionProposals(admitted)
    }

    /** Codec boundary mirroring [proposals] for reconciliation proposal values. */
    fun proposals(
        value: Map<String, com.norsarix.reconciliation.CorrectionProposal>,
        draft: CorrectionDraft,
    ): CorrectionProposals {
        // Keys are kept as given by mapValues; each one must equal its proposal's itemId before
        // the proposal is converted against draft.setup.
        val admitted = value.mapValues { (key, proposal) ->
            require(proposal.itemId == key) { "Correction proposal key disagrees" }
            proposal(proposal, draft.setup)
        }
        validateProposals(admitted, draft)
        return CorrectionProposals(admitted)
    }

    /**
     * A JSON null current_code yields no current problem, while a text code must match a
     * CorrectionFilingCode wire name. The decoded options are checked against the draft and the
     * requested Item before they are returned.
     */
    fun filing(value: JsonElement, draft: CorrectionDraft, itemId: String): CorrectionFilingOptions {
        val obj = record(value, FILING_FIELDS, "correction filing options")
        val admitted = CorrectionFilingOptions(
            itemId = id(field(obj, ITEM_ID), "filing Item"),
            currentProblem = nullableText(field(obj, CURRENT_CODE))?.filingCode(),
            issues = array(field(obj, ISSUES)).map(::filingIssue),
            destinations = array(field(obj, DESTINATIONS)).map(::destination),
        )
        validateFiling(admitted, draft, itemId)
        return admitted
    }

    /** Codec boundary mirroring [filing] for reconciliation filing projections. */
    fun filing(value: CorrectionFilingProjection, draft: CorrectionDraft, itemId: String): CorrectionFilingOptions {
        // Filing problems are mapped one to one onto application codes, and each destination
        // becomes a CorrectionDestination with its id, path and kind, in that order.
        val admitted = CorrectionFilingOptions(
            itemId = value.itemId,
            currentProblem = value.currentProblem?.toApplication(),
            issues = value.issues.map { issue -> CorrectionFilingIssue(issue.itemId, issue.problem.toApplication()) },
            destinations = value.destinations.map { destination ->
                CorrectionDestination(destination.id, destination.path, destination.kind)
            },
        )
        validateFiling(admitted, draft, itemId)
        return admitted
    }

    /**
     * Reads the whole review and projects row lists against the decoded before and after
     * Inventories. The draft checks that follow compare kind, body, source Inventory, replacement
     * and checkpoint token; the after Inventory and the attempted flag are not compared with the
     * draft. For example, a review whose body differs from the draft's is rejected with "values
     * changed".
     */
    fun review(value: JsonElement, draft: CorrectionDraft): CorrectionReview {
        val obj = record(value, REVIEW_FIELDS, setOf(REPLACEMENT), "correction review")
        val kind = kind(field(obj, KIND))
        val body = body(field(obj, BODY), kind)
        val before = inventory(field(obj, BEFORE))
        val after = inventory(field(obj, AFTER))
        val admitted = CorrectionReview(
            inventoryId = id(field(obj, INVENTORY_ID), "Inventory"),
            actionId = id(field(obj, ACTION_ID), "action"),
            kind = kind,
            body = body,
            checkpointToken = digest(field(obj, CHECKPOINT_TOKEN), "checkpoint"),
            before = before,
            after = after,
            attempted = flag(field(obj, ATTEMPTED)),
            replacement = obj[REPLACEMENT]?.let(::replacement),
            beforeRows = projectedRows(field(obj, BEFORE_ROWS), before),
            afterRows = projectedRows(field(obj, AFTER_ROWS), after),
        )
        // Kind and body must match the draft, so a review cannot describe a different correction
        // from the one that was drafted.
        require(admitted.kind == draft.kind && admitted.body == draft.body) {
            "Correction review values changed"
        }
        require(admitted.before == draft.before) { "Correction review source Inventory changed" }
        require(admitted.replacement == draft.replacement) { "Correction replacement changed during review" }
        require(admitted.checkpointToken == draft.checkpointToken) { "Correction checkpoint changed during review" }
        return admitted
    }

    /** Codec boundary mirroring [review]; row lists are projected from the stored Inventories. */
    fun review(value: CorrectionReviewDocument, draft: CorrectionDraft): CorrectionReview {
        // Row lists here come from Details.projectAll over the stored before and after
        // Inventories, with each row converted by DetailManagementCodec.applicationRow, rather
        // than being read and checked as projectedRows does. The same five draft comparisons as
        // the JSON overload follow.
        val admitted = CorrectionReview(
            inventoryId = value.inventoryId.value,
            actionId = value.actionId.value,
            kind = value.kind.kind(),
            body = body(value.body),
            checkpointToken = value.checkpointToken,
            before = inventory(value.before),
            after = inventory(value.after),
            attempted = value.attempted,
            replacement = value.replacement?.let(::replacement),
            beforeRows = Details.projectAll(value.before)
                .mapValues { entry -> entry.value.map { row -> DetailManagementCodec.applicationRow(row) } },
            afterRows = Details.projectAll(value.after)
                .mapValues { entry -> entry.value.map { row -> DetailManagementCodec.applicationRow(row) } },
        )
        require(admitted.kind == draft.kind && admitted.body == draft.body) {
            "Correction review values changed"
        }
        require(admitted.before == draft.before) { "Correction review source Inventory changed" }
        require(admitted.replacement == draft.replacement) { "Correction replacement changed during review" }
        require(admitted.checkpointToken == draft.checkpointToken) { "Correction checkpoint changed during review" }
        return admitted
    }

    /**
     * The intent is first encoded by the private operation writer, which checks ids and counters,
     * and the JSON result is then passed to ReplicaDocumentCodec.operation for storage.
     */
    fun storageReplacement(value: CorrectionReplacement): ReplacementDraftDocument =
        ReplacementDraftDocument(
            originalId = ReplicaOperationId(value.originalId),
            cancelId = ReplicaOperationId(value.cancelId),
            intent = ReplicaDocumentCodec.operation(operation(value.intent)),
        )

    /**
     * Decodes a cancelled-correction record: both action ids must be 32-hex identities, and the
     * intent must be a full version-1 operation.
     */
    fun replacement(value: JsonElement): CorrectionReplacement {
        val obj = record(value, REPLACEMENT_FIELDS, "cancelled correction")
        return CorrectionReplacement(
            originalId = id(field(obj, ORIGINAL_ID), "original action"),
            cancelId = id(field(obj, CANCEL_ID), "cancellation action"),
            intent = operation(field(obj, INTENT)),
        )
    }

    /**
     * Unwraps the stored operation ids and decodes the stored intent descriptor through the
     * descriptor overload of operation.
     */
    fun replacement(value: ReplacementDraftDocument): CorrectionReplacement =
        CorrectionReplacement(
            originalId = value.originalId.value,
            cancelId = value.cancelId.value,
            intent = operation(value.intent),
        )

    /**
     * The encoded object is decoded again and compared with the input through its equals, so any
     * id, counter or body that the reader would refuse makes encoding fail.
     */
    fun encodeReplacement(value: CorrectionReplacement): JsonObject {
        val encoded = objectOf(
            ORIGINAL_ID to JsonPrimitive(checkedId(value.originalId, "original action")),
            CANCEL_ID to JsonPrimitive(checkedId(value.cancelId, "cancellation action")),
            INTENT to operation(value.intent),
        )
        require(replacement(encoded) == value) { "Invalid typed correction replacement" }
        return encoded
    }

    /**
     * A null conversion is written as JSON null, which the mapping reader accepts through
     * nullableObject. The round-trip check then requires the decoded mapping to equal the input.
     */
    fun encodeMapping(value: CorrectionMapping): JsonObject {
        val encoded = objectOf(
            "detail_id" to JsonPrimitive(checkedId(value.detailId, "Detail")),
            "definition_id" to nullableId(value.definitionId, "Definition"),
            "choice_id" to nullableId(value.choiceId, "Choice"),
            "conversion" to (value.conversion?.let(::conversion) ?: JsonNull.INSTANCE),
        )
        require(mapping(encoded) == value) { "Invalid typed correction mapping" }
        return encoded
    }

    /**
     * The source number is encoded with control "number", converted by DetailValues.convert, and
     * the result is decoded by the strict conversion-review reader. The result must echo the given
     * source and target unit; places is not compared.
     */
    fun reviewConversion(
        source: CorrectionNumberValue,
        targetUnit: String,
        places: Int,
    ): CorrectionConversionReview {
        val review = conversionReview(DetailValues.convert(number(source), targetUnit, places))
        require(review.source == source && review.targetUnit == targetUnit) {
            "Correction conversion review changed its input"
        }
        return review
    }

    /**
     * Only schema 2 is accepted. Owners, items and associations are objects keyed by 32-hex
     * identities. After the fields are read, three rules are enforced: deleted ids are unique, no
     * live Item's id is also listed as deleted, and every Association end is a key of the live
     * items. For example, deleted_ids listing the same id twice fails with "Repeated deleted
     * Item".
     */
    fun inventory(value: JsonElement): CorrectionInventory {
        val obj = record(value, INVENTORY_FIELDS, "correction Inventory")
        require(wholeNumber(field(obj, SCHEMA)) == 2) { "Unsupported correction Inventory schema" }
        val owners = dynamicMap(field(obj, OWNERS), "Owner", ::owner)
        val items = dynamicMap(field(obj, ITEMS), "Item", ::item)
        val associations = dynamicMap(field(obj, ASSOCIATIONS), "Association", ::association)
        val admitted = CorrectionInventory(
            inventoryId = id(field(obj, "inventory_id"), "Inventory"),
            name = text(field(obj, NAME)),
            setup = setup(field(obj, SETUP)),
            owners = owners,
            defaultOwnerId = id(field(obj, DEFAULT_OWNER_ID), "default Owner"),
            items = items,
            deletedIds = array(field(obj, DELETED_IDS)).map { id(it, "deleted Item") }.also {
                // Comparing the list size with its set size catches duplicates: two equal ids give
                // a size of 2 against a set of 1.
                require(it.size == it.toSet().size) { "Repeated deleted Item" }
            },
            associations = associations,
        )
        require(admitted.items.values.none { admitted.deletedIds.contains(it.id) }) {
            "Live and deleted correction Items overlap"
        }
        // Association ends are looked up among the live item keys, so an end naming a deleted Item
        // is refused.
        require(admitted.associations.values.all { relationship ->
            relationship.ends.all(admitted.items::containsKey)
        }) { "Correction Association has an unavailable Item" }
        return admitted
    }

    /** Codec boundary mirroring [inventory] for reconciliation snapshots. */
    fun inventory(value: InventorySnapshot): CorrectionInventory = CorrectionInventory(
        inventoryId = value.id,
        name = value.name,
        setup = value.setup,
        owners = value.owners.mapValues { (_, owner) ->
            CorrectionOwner(owner.name, owner.personId)
        },
        defaultOwnerId = value.defaultOwnerId,
        items = value.items.mapValues { (_, item) ->
            CorrectionItem(
                id = item.id,
                name = item.name,
                description = item.description,
                kindId = item.kindId,
                ownerId = item.ownerId,
                filing = item.filing.application(),
                partOf = item.partOf,
                details = item.details.map { detail -> RetainedAddDraftCodec.detail(detail) },
                photos = item.photos.map { photo -> RetainedAddDraftCodec.photo(photo) },
            )
        },
        deletedIds = value.deletedItemIds,
        associations = value.associations.mapValues { (_, relationship) ->
            CorrectionAssociation(
                ends = relationship.ends,
                role = relationship.designation.role?.wireName,
                roleItemId = relationship.designation.itemId,
            )
        },
    )

    /**
     * Maps each snapshot filing case to the application case of the same meaning and carries the
     * Item id across.
     */
    private fun SnapshotFiling.application(): CorrectionFiling = when (this) {
        SnapshotFiling.InventoryRoot -> CorrectionFiling.InventoryRoot
        is SnapshotFiling.InItem -> CorrectionFiling.InItem(itemId)
        is SnapshotFiling.NeedsLocation -> CorrectionFiling.NeedsLocation(deletedItemId)
    }

    /**
     * The Owner name must be text, and person_id may be JSON null.
     */
    internal fun owner(value: JsonElement): CorrectionOwner {
        val obj = record(value, OWNER_FIELDS, "correction Owner")
        return CorrectionOwner(
            name = text(field(obj, NAME)),
            personId = nullableId(field(obj, PERSON_ID), "Person"),
        )
    }

    /**
     * Each end must be a 32-hex Item identity. The role and its role Item may each be JSON null,
     * and their combination is not checked here.
     */
    internal fun association(value: JsonElement): CorrectionAssociation {
        val obj = record(value, ASSOCIATION_FIELDS, "correction Association")
        return CorrectionAssociation(
            ends = array(field(obj, ENDS)).map { id(it, "association Item") },
            role = nullableText(field(obj, ROLE)),
            roleItemId = nullableId(field(obj, ROLE_ITEM_ID), "association role Item"),
        )
    }

    /**
     * All nine keys are required. Details are decoded by RetainedAddDraftCodec.decodeDetail, and
     * file_in accepts the null, string and object filing shapes.
     */
    internal fun item(value: JsonElement): CorrectionItem {
        val obj = record(value, ITEM_FIELDS, "correction Item")
        return CorrectionItem(
            id = id(field(obj, ID), "Item"),
            name = text(field(obj, NAME)),
            description = text(field(obj, DESCRIPTION)),
            kindId = id(field(obj, KIND_ID), "Kind"),
            ownerId = id(field(obj, OWNER_ID), "Owner"),
            filing = filing(field(obj, FILE_IN)),
            partOf = nullableId(field(obj, PART_OF), "assembly Item"),
            details = array(field(obj, DETAILS)).map(RetainedAddDraftCodec::decodeDetail),
            photos = array(field(obj, PHOTOS)).map(::photo),
        )
    }

    /**
     * Exactly one RetainedPhotoMedia entry must have the given wire name, otherwise the photo is
     * refused. The blob id must be 64 lowercase hex characters and the photo id 32.
     */
    private fun photo(value: JsonElement): RetainedPhoto {
        val obj = record(value, PHOTO_FIELDS, "correction Photo")
        val media = RetainedPhotoMedia.entries.singleOrNull { it.wireName == text(field(obj, MEDIA_TYPE)) }
            ?: throw IllegalArgumentException("Invalid correction Photo media")
        val blob = text(field(obj, BLOB_ID)).also {
            require(Regex("[0-9a-f]{64}").matches(it)) { "Invalid correction blob identity" }
        }
        return RetainedPhoto(
            id = id(field(obj, ID), "Photo"),
            blobId = blob,
            media = media,
        )
    }

    /**
     * The value must be an object whose keys match exactly the set for the given kind, with no
     * optional keys. Repairs are decoded in array order, and that order is what validateProposals
     * compares against.
     */
    fun body(value: JsonElement, kind: CorrectionKind): CorrectionBody {
        val obj = objectValue(value, "correction body")
        return when (kind) {
            CorrectionKind.Item -> {
                exact(obj, ITEM_BODY_FIELDS, "Item correction body")
                CorrectionBody.Item(
                    itemId = id(field(obj, ITEM_ID), "anchor Item"),
                    expectedSetup = setup(field(obj, EXPECTED_SETUP)),
                    repairs = array(field(obj, REPAIRS)).map(::repair),
                )
            }
            CorrectionKind.SetupReplacement -> {
                exact(obj, SETUP_BODY_FIELDS, "Setup replacement body")
                CorrectionBody.SetupReplacement(
                    expectedSetup = setup(field(obj, EXPECTED_SETUP)),
                    setup = setup(field(obj, SETUP)),
                    repairs = array(field(obj, REPAIRS)).map(::repair),
                )
            }
        }
    }

    /**
     * The document kind chooses the body shape. An Item body needs a non-null itemId and a Setup
     * body needs a non-null replacementSetup; requireNotNull throws IllegalArgumentException when
     * either is missing.
     */
    fun body(value: CorrectionBodyDocument): CorrectionBody = when (value.kind) {
        CorrectionOperationKind.Item -> CorrectionBody.Item(
            itemId = requireNotNull(value.itemId),
            expectedSetup = value.expectedSetup,
            repairs = value.repairs.map(::repair),
        )
        CorrectionOperationKind.Setup -> CorrectionBody.SetupReplacement(
            expectedSetup = value.expectedSetup,
            setup = requireNotNull(value.replacementSetup),
            repairs = value.repairs.map(::repair),
        )
    }

    /**
     * Maps a stored repair field by field, turning its stored filing into an application filing
     * and each stored mapping into a CorrectionMapping.
     */
    private fun repair(value: CorrectionRepairDocument): CorrectionRepair = CorrectionRepair(
        itemId = value.itemId,
        expected = expected(value.expected),
        kindId = value.kindId,
        filing = value.filing.application(),
        mappings = value.mappings.map(::mapping),
    )

    /**
     * Maps the stored expected state; Details are converted one by one with
     * RetainedAddDraftCodec.detail.
     */
    private fun expected(value: CorrectionExpectedDocument): CorrectionExpected =
        CorrectionExpected(
            kindId = value.kindId,
            filing = value.filing.application(),
            details = value.details.map { detail -> RetainedAddDraftCodec.detail(detail) },
        )

    private fun mapping(value: CorrectionMappingDocument): CorrectionMapping = CorrectionMapping(
        detailId = value.detailId,
        definitionId = value.definitionId,
        choiceId = value.choiceId,
        conversion = value.conversion?.let(::conversion),
    )

    /**
     * Rebuilds the nested review, with the stored source number split into its decimal text and
     * optional unit.
     */
    private fun conversion(value: CorrectionConversionDocument): CorrectionConversion = CorrectionConversion(
        targetUnit = value.targetUnit,
        places = value.places,
        review = CorrectionConversionReview(
            source = CorrectionNumberValue(value.review.source.decimal, value.review.source.unit),
            targetUnit = value.review.targetUnit,
            exact = value.review.exact,
            proposed = value.review.proposed,
            rounded = value.review.rounded,
            requiresConfirmation = value.review.requiresConfirmation,
        ),
    )

    /**
     * A null kind_id means the repair assigns no destination Kind, and validateProposals expects a
     * proposal only for repairs whose kind_id is set. The "details" key is read as mapping
     * objects.
     */
    private fun repair(value: JsonElement): CorrectionRepair {
        val obj = record(value, REPAIR_FIELDS, "correction repair")
        return CorrectionRepair(
            itemId = id(field(obj, ITEM_ID), "repair Item"),
            expected = expected(field(obj, "expected")),
            kindId = nullableId(field(obj, KIND_ID), "destination Kind"),
            filing = filing(field(obj, FILE_IN)),
            mappings = array(field(obj, DETAILS)).map(::mapping),
        )
    }

    /**
     * Reads the Item's source state: its Kind, which must be a 32-hex id, its filing, and its
     * retained Details in order.
     */
    private fun expected(value: JsonElement): CorrectionExpected {
        val obj = record(value, EXPECTED_FIELDS, "correction expected Item")
        return CorrectionExpected(
            kindId = id(field(obj, KIND_ID), "source Kind"),
            filing = filing(field(obj, FILE_IN)),
            details = array(field(obj, DETAILS)).map(RetainedAddDraftCodec::decodeDetail),
        )
    }

    /**
     * The proposal's Kind must exist in the draft Setup. Its Detail definitions, keyed by
     * definition id text, are handed to every row so that candidates can be checked against them.
     * An unknown Kind fails before any row is read.
     */
    private fun proposal(value: JsonElement, setup: Setup): CorrectionProposal {
        val obj = record(value, PROPOSAL_FIELDS, "correction proposal")
        val kindId = id(field(obj, KIND_ID), "proposal Kind")
        val definitions = setup.kinds[KindId(kindId)]
            ?.let { kind -> kind.details.associateBy { it.id.value } }
            ?: throw IllegalArgumentException("Correction proposal Kind is unavailable")
        return CorrectionProposal(
            itemId = id(field(obj, ITEM_ID), "proposal Item"),
            kindId = kindId,
            rows = array(field(obj, ROWS)).map { row -> proposalRow(row, definitions) },
        )
    }

    /** Codec boundary mirroring [proposal] for reconciliation proposal values. */
    private fun proposal(value: com.norsarix.reconciliation.CorrectionProposal, setup: Setup): CorrectionProposal {
        val definitions = setup.kinds[KindId(value.kindId)]
            ?.let { kind -> kind.details.associateBy { it.id.value } }
            ?: throw IllegalArgumentException("Correction proposal Kind is unavailable")
        return CorrectionProposal(
            itemId = value.itemId,
            kindId = value.kindId,
            rows = value.rows.map { row ->
                val source = RetainedAddDraftCodec.decodeDetail(row.source.retainedEnvelope)
                val defaultMapping = CorrectionMapping(
                    detailId = row.defaultMapping.detailId,
                    definitionId = row.defaultMapping.definitionId,
                    choiceId = row.defaultMapping.choiceId,
                    conversion = null,
                )
                // The default mapping must point at the row's own source Detail.
                require(defaultMapping.detailId == source.id) { "Correction row mapping changed its Detail" }
                // Each candidate definition must equal the destination Kind's definition with the
                // same id; a missing id gives null and fails too.
                val candidates = row.candidates.map { candidate ->
                    require(definitions[candidate.definition.id.value] == candidate.definition) {
                        "Correction candidate is not in the destination Kind"
                    }
                    CorrectionCandidate(
                        definition = candidate.definition,
                        sameIdentity = candidate.sameIdentity,
                        sameLabel = candidate.sameLabel,
                        requiresChoice = candidate.requiresChoice,
                    )
                }
                CorrectionProposalRow(
                    source = source,
                    label = row.label,
                    display = row.display,
                    quantity = row.quantity,
                    choices = row.choices,
                    defaultMapping = defaultMapping,
                    candidates = candidates,
                )
            },
        )
    }

    /**
     * Proposals must cover exactly the repairs that assign a destination Kind. For example, with
     * repair A having Kind K and repair B having a null Kind, the keys must be exactly {A}. For
     * each proposal, the Kind must match the repair's Kind, the row sources must equal the
     * repair's expected Details in the same order, and the row Detail ids must follow the repair's
     * mapping order.
     */
    private fun validateProposals(proposals: Map<String, CorrectionProposal>, draft: CorrectionDraft) {
        val assigned = draft.body.repairs.filter { it.kindId != null }.map { it.itemId }.toSet()
        require(proposals.keys == assigned) { "Correction proposals do not match assigned repairs" }
        for ((itemId, proposal) in proposals) {
            val repair = draft.repair(itemId)
            require(proposal.kindId == repair.kindId) { "Correction proposal Kind disagrees" }
            // List equality here is order-sensitive, so reordered rows are refused even when they
            // hold the same Details.
            require(proposal.rows.map { it.source } == repair.expected.details) {
                "Correction proposal source Details changed"
            }
            require(proposal.rows.map { it.source.id } == repair.mappings.map { it.detailId }) {
                "Correction proposal mappings changed"
            }
        }
    }

    private fun validateFiling(
        admitted: CorrectionFilingOptions,
        draft: CorrectionDraft,
        itemId: String,
    ) {
        // The options must describe the requested Item, and that Item must be one of the draft's
        // repairs.
        require(admitted.itemId == itemId && draft.body.repairs.any { it.itemId == itemId }) {
            "Correction filing options describe another Item"
        }
        // Each Item may appear in at most one issue; the set-size comparison finds any repeat.
        require(admitted.issues.map { it.itemId }.toSet().size == admitted.issues.size) {
            "Correction filing issues repeat an Item"
        }
        // Issue Items are looked up in the draft's source Inventory, not in the after-state.
        require(admitted.issues.all { draft.before.items.containsKey(it.itemId) }) {
            "Correction filing issue names an unavailable Item"
        }
    }

    /**
     * Maps each reconciliation filing problem onto the application code of the same name.
     */
    private fun CorrectionFilingProblem.toApplication(): CorrectionFilingCode =
        when (this) {
            CorrectionFilingProblem.KindRequired -> CorrectionFilingCode.KindRequired
            CorrectionFilingProblem.DestinationKindRequired ->
                CorrectionFilingCode.DestinationKindRequired

            CorrectionFilingProblem.RootKindForbidden ->
                CorrectionFilingCode.RootKindForbidden

            CorrectionFilingProblem.ParentKindForbidden ->
                CorrectionFilingCode.ParentKindForbidden

            CorrectionFilingProblem.RelationCycle -> CorrectionFilingCode.RelationCycle
            CorrectionFilingProblem.RelationTargetMissing ->
                CorrectionFilingCode.RelationTargetMissing
        }

    /**
     * The default mapping must point at the row's own source Detail, and the candidates must be
     * distinct by definition id. quantity may be JSON null, and choices are decoded by
     * SetupDraftCodec.decodeChoice.
     */
    private fun proposalRow(
        value: JsonElement,
        definitions: Map<String, DetailDefinition>,
    ): CorrectionProposalRow {
        val obj = record(value, PROPOSAL_ROW_FIELDS, "correction proposal row")
        val source = RetainedAddDraftCodec.decodeDetail(field(obj, SOURCE))
        val defaultMapping = mapping(field(obj, MAPPING))
        require(defaultMapping.detailId == source.id) { "Correction row mapping changed its Detail" }
        val candidates = array(field(obj, CANDIDATES)).map { item -> candidate(item, definitions) }
        require(candidates.map { it.definition.id }.toSet().size == candidates.size) {
            "Repeated correction candidate"
        }
        return CorrectionProposalRow(
            source = source,
            label = text(field(obj, LABEL)),
            display = text(field(obj, DISPLAY)),
            quantity = nullableText(field(obj, QUANTITY)),
            choices = array(field(obj, CHOICES)).map(SetupDraftCodec::decodeChoice),
            defaultMapping = defaultMapping,
            candidates = candidates,
        )
    }

    /**
     * The candidate's decoded definition must equal the destination Kind's definition with the
     * same id, so a definition with an altered label or a changed choice list is refused. Its
     * three flags must be JSON booleans.
     */
    private fun candidate(
        value: JsonElement,
        definitions: Map<String, DetailDefinition>,
    ): CorrectionCandidate {
        val obj = record(value, CANDIDATE_FIELDS, "correction candidate")
        val definition = SetupDraftCodec.decodeDefinition(field(obj, DEFINITION))
        require(definitions[definition.id.value] == definition) {
            "Correction candidate is not in the destination Kind"
        }
        return CorrectionCandidate(
            definition = definition,
            sameIdentity = flag(field(obj, SAME_IDENTITY)),
            sameLabel = flag(field(obj, SAME_LABEL)),
            requiresChoice = flag(field(obj, REQUIRES_CHOICE)),
        )
    }

    /**
     * detail_id is required. definition_id, choice_id and conversion may each be JSON null, and a
     * non-null conversion must be an object.
     */
    private fun mapping(value: JsonElement): CorrectionMapping {
        val obj = record(value, MAPPING_FIELDS, "correction mapping")
        return CorrectionMapping(
            detailId = id(field(obj, "detail_id"), "Detail"),
            definitionId = nullableId(field(obj, DEFINITION_ID), "Definition"),
            choiceId = nullableId(field(obj, CHOICE_ID), "Choice"),
            conversion = nullableObject(field(obj, CONVERSION))?.let(::conversion),
        )
    }

    /**
     * Takes an object that was already checked to be one, so only the key set is checked here.
     * places must be a plain whole number.
     */
    private fun conversion(value: JsonObject): CorrectionConversion {
        exact(value, CONVERSION_FIELDS, "correction conversion")
        return CorrectionConversion(
            targetUnit = text(field(value, TARGET_UNIT)),
            places = wholeNumber(field(value, PLACES)),
            review = conversionReview(field(value, REVIEW)),
        )
    }

    /**
     * Writes places and target unit as primitives and nests the conversion review, in the key
     * layout that the conversion reader expects.
     */
    private fun conversion(value: CorrectionConversion): JsonObject = objectOf(
        TARGET_UNIT to JsonPrimitive(value.targetUnit),
        "places" to JsonPrimitive(value.places),
        REVIEW to conversionReview(value.review),
    )

    /**
     * Copies a mapping into its storage document; only the conversion needs nested conversion
     * through storageConversion.
     */
    fun storageMapping(value: CorrectionMapping): CorrectionMappingDocument =
        CorrectionMappingDocument(
            detailId = value.detailId,
            definitionId = value.definitionId,
            choiceId = value.choiceId,
            conversion = value.conversion?.storageConversion(),
        )

    /**
     * Copies the conversion and its review into storage documents, splitting the source number
     * into decimal and unit.
     */
    private fun CorrectionConversion.storageConversion(): CorrectionConversionDocument =
        CorrectionConversionDocument(
            targetUnit = targetUnit,
            places = places,
            review = CorrectionConversionReviewDocument(
                source = CorrectionNumberValueDocument(review.source.decimal, review.source.unit),
                targetUnit = review.targetUnit,
                exact = review.exact,
                proposed = review.proposed,
                rounded = review.rounded,
                requiresConfirmation = review.requiresConfirmation,
            ),
        )

    /**
     * The exact and proposed values are kept as text rather than parsed numbers, and both flags
     * must be JSON booleans.
     */
    private fun conversionReview(value: JsonElement): CorrectionConversionReview {
        val obj = record(value, CONVERSION_REVIEW_FIELDS, "correction conversion review")
        return CorrectionConversionReview(
            source = number(field(obj, "source")),
            targetUnit = text(field(obj, TARGET_UNIT)),
            exact = text(field(obj, EXACT)),
            proposed = text(field(obj, PROPOSED)),
            rounded = flag(field(obj, ROUNDED)),
            requiresConfirmation = flag(field(obj, REQUIRES_CONFIRMATION)),
        )
    }

    /**
     * Writes the review in the key layout the reader expects, with the source as a
     * control-"number" object.
     */
    private fun conversionReview(value: CorrectionConversionReview): JsonObject = objectOf(
        "source" to number(value.source),
        TARGET_UNIT to JsonPrimitive(value.targetUnit),
        EXACT to JsonPrimitive(value.exact),
        PROPOSED to JsonPrimitive(value.proposed),
        ROUNDED to JsonPrimitive(value.rounded),
        REQUIRES_CONFIRMATION to JsonPrimitive(value.requiresConfirmation),
    )

    /**
     * control must be the text "number". The decimal is kept as text, and the unit may be JSON
     * null.
     */
    private fun number(value: JsonElement): CorrectionNumberValue {
        val obj = record(value, NUMBER_FIELDS, "correction Number")
        require(text(field(obj, CONTROL)) == "number") { "Invalid correction Number control" }
        return CorrectionNumberValue(text(field(obj, DECIMAL)), nullableText(field(obj, UNIT)))
    }

    /**
     * Always writes control "number", so the object it produces passes the number reader.
     */
    private fun number(value: CorrectionNumberValue): JsonObject = objectOf(
        CONTROL to JsonPrimitive("number"),
        DECIMAL to JsonPrimitive(value.decimal),
        UNIT to nullableTextJson(value.unit),
    )

    /**
     * Accepts three shapes. JSON null files the Item at the Inventory root, a string names the
     * containing Item, and {"needs_location": id} names a deleted container. A number or boolean
     * passes isJsonPrimitive but then fails the text check inside id, and an array reaches the
     * else branch.
     */
    private fun filing(value: JsonElement): CorrectionFiling = when {
        value.isJsonNull -> CorrectionFiling.InventoryRoot
        value.isJsonPrimitive -> CorrectionFiling.InItem(id(value, "filing Item"))
        value.isJsonObject -> CorrectionFiling.NeedsLocation(
            id(
                field(
                    record(value, NEEDS_LOCATION_FIELDS, "unresolved correction filing"),
                    NEEDS_LOCATION,
                ),
                "deleted filing Item",
            ),
        )
        else -> throw IllegalArgumentException("Invalid correction filing")
    }

    /**
     * Inverse of the reader above; both ids are re-checked as 32-hex identities before they are
     * written.
     */
    private fun filing(value: CorrectionFiling): JsonElement = when (value) {
        CorrectionFiling.InventoryRoot -> JsonNull.INSTANCE
        is CorrectionFiling.InItem -> JsonPrimitive(checkedId(value.itemId, "filing Item"))
        is CorrectionFiling.NeedsLocation -> objectOf(
            NEEDS_LOCATION to JsonPrimitive(checkedId(value.deletedItemId, "deleted filing Item")),
        )
    }

    /**
     * The code text must match a CorrectionFilingCode wire name exactly.
     */
    private fun filingIssue(value: JsonElement): CorrectionFilingIssue {
        val obj = record(value, FILING_ISSUE_FIELDS, "correction filing issue")
        return CorrectionFilingIssue(
            itemId = id(field(obj, ITEM_ID), "filing issue Item"),
            problem = text(field(obj, CODE)).filingCode(),
        )
    }

    /**
     * Destination id and kind must be both null or both present. Path segments must all be text.
     */
    private fun destination(value: JsonElement): CorrectionDestination {
        val obj = record(value, DESTINATION_FIELDS, "correction destination")
        val id = nullableId(field(obj, ID), "destination Item")
        val kind = nullableText(field(obj, KIND))
        require((id == null) == (kind == null)) { "Correction destination context is incomplete" }
        return CorrectionDestination(
            itemId = id,
            path = array(field(obj, PATH)).map(::text),
            kindLabel = kind,
        )
    }

    /**
     * Keys must be exactly the Inventory's live Item keys. For each Item, rows without a Detail id
     * are ignored, and the remaining ids must be distinct and must match the Item's Detail ids as
     * a set. For example, for Details d1 and d2, rows [d1, null, d2] are accepted, while [d1, d1]
     * and [d1] are refused.
     */
    private fun projectedRows(
        value: JsonElement,
        inventory: CorrectionInventory,
    ): Map<String, List<DetailProjectionRow>> {
        val obj = objectValue(value, "correction Detail projections")
        val admitted = obj.entrySet().associate { (key, item) ->
            val itemId = checkedId(key, "projection Item")
            itemId to DetailManagementCodec.rows(item)
        }
        require(admitted.keys == inventory.items.keys) { "Correction Detail projections are incomplete" }
        for ((itemId, rows) in admitted) {
            val detailIds = rows.mapNotNull { it.detailId }
            require(detailIds.size == detailIds.toSet().size) {
                "Correction Detail projections do not describe the Item"
            }
            require(detailIds.toSet() == inventory.item(itemId).details.map { it.id }.toSet()) {
                "Correction Detail projections do not describe the Item"
            }
        }
        return admitted
    }

    /**
     * Only version 1 is accepted. Kind is read before the body because it picks the body's key
     * set. The three counters must be decimal strings, and each entry in "requires" must be an
     * operation identity.
     */
    fun operation(value: JsonElement): CorrectionOperation {
        val obj = record(value, OPERATION_FIELDS, "original correction operation")
        val kind = kind(field(obj, KIND))
        val admittedVersion = wholeNumber(field(obj, VERSION))
        require(admittedVersion == 1) { "Unsupported correction operation version" }
        return CorrectionOperation(
            version = admittedVersion,
            id = id(field(obj, ID), "operation"),
            inventoryId = id(field(obj, INVENTORY_ID), "Inventory"),
            replicaId = id(field(obj, "replica_id"), "replica"),
            sequence = counter(field(obj, SEQUENCE), "sequence"),
            observedRevision = counter(field(obj, OBSERVED_REVISION), "observed revision"),
            logicalTime = counter(field(obj, LOGICAL_TIME), "logical time"),
            requires = array(field(obj, REQUIRES)).map { id(it, "required operation") },
            kind = kind,
            body = body(field(obj, BODY), kind),
        )
    }

    /** Decodes a stored replica operation descriptor into a correction operation. */
    fun operation(value: ReplicaOperationDescriptor): CorrectionOperation {
        val kind = kind(requireNotNull(value.kind) { "Original correction has no Kind" }.value)
        val admittedVersion = requireNotNull(value.version).toInt()
        require(admittedVersion == 1) { "Unsupported correction operation version" }
        return CorrectionOperation(
            version = admittedVersion,
            id = requireNotNull(value.id).value,
            inventoryId = requireNotNull(value.inventoryId).value,
            replicaId = requireNotNull(value.replicaId).value,
            sequence = requireNotNull(value.sequence).toString(),
            observedRevision = requireNotNull(value.observedRevision).toString(),
            logicalTime = requireNotNull(value.logicalTime).toString(),
            requires = requireNotNull(value.requires).map { it.value },
            kind = kind,
            body = body(requireNotNull(value.body).retainedEnvelope, kind),
        )
    }

    /**
     * Writes an operation in the layout the JSON reader takes. Ids and counters are checked again
     * as they are written, and kind is written as its wireName.
     */
    private fun operation(value: CorrectionOperation): JsonObject = objectOf(
        VERSION to JsonPrimitive(value.version),
        ID to JsonPrimitive(checkedId(value.id, "operation")),
        INVENTORY_ID to JsonPrimitive(checkedId(value.inventoryId, "Inventory")),
        "replica_id" to JsonPrimitive(checkedId(value.replicaId, "replica")),
        SEQUENCE to JsonPrimitive(checkedCounter(value.sequence, SEQUENCE)),
        OBSERVED_REVISION to JsonPrimitive(checkedCounter(value.observedRevision, "observed revision")),
        LOGICAL_TIME to JsonPrimitive(checkedCounter(value.logicalTime, "logical time")),
        REQUIRES to arrayOf(value.requires) { JsonPrimitive(checkedId(it, "required operation")) },
        KIND to JsonPrimitive(value.kind.wireName),
        BODY to body(value.body),
    )

    /**
     * Writes the body keys for its case: an Item body with its anchor id, or a Setup replacement
     * with both Setups. Setups go through toWire and repairs through the internal repair writer.
     */
    fun body(value: CorrectionBody): JsonObject = when (value) {
        is CorrectionBody.Item -> objectOf(
            ITEM_ID to JsonPrimitive(checkedId(value.itemId, "anchor Item")),
            EXPECTED_SETUP to value.expectedSetup.toWire(),
            REPAIRS to arrayOf(value.repairs, ::repair),
        )

        is CorrectionBody.SetupReplacement -> objectOf(
            EXPECTED_SETUP to value.expectedSetup.toWire(),
            SETUP to value.setup.toWire(),
            REPAIRS to arrayOf(value.repairs, ::repair),
        )
    }

    /**
     * The expected state is nested as its own object. Mappings are written under "details" through
     * encodeMapping, so each one is also round-trip checked.
     */
    internal fun repair(value: CorrectionRepair): JsonObject = objectOf(
        ITEM_ID to JsonPrimitive(checkedId(value.itemId, "repair Item")),
        EXPECTED to objectOf(
            KIND_ID to JsonPrimitive(checkedId(value.expected.kindId, "source Kind")),
            FILE_IN to filing(value.expected.filing),
            DETAILS to arrayOf(value.expected.details, RetainedAddDraftCodec::encodeDetail),
        ),
        KIND_ID to nullableId(value.kindId, "destination Kind"),
        FILE_IN to filing(value.filing),
        DETAILS to arrayOf(value.mappings, ::encodeMapping),
    )

    /**
     * Setup must be an object, which Setups.readSetup parses.
     */
    private fun setup(value: JsonElement): Setup = Setups.readSetup(objectValue(value, "correction Setup"))

    /**
     * Only a JSON string is accepted before its wire name is looked up.
     */
    private fun kind(value: JsonElement): CorrectionKind = kind(text(value))

    /**
     * The storage kind "Setup" corresponds to the application kind SetupReplacement.
     */
    private fun CorrectionOperationKind.kind(): CorrectionKind = when (this) {
        CorrectionOperationKind.Item -> CorrectionKind.Item
        CorrectionOperationKind.Setup -> CorrectionKind.SetupReplacement
    }

    /**
     * Exactly one entry must carry the wire name; if none does, or more than one does, the call
     * throws.
     */
    private fun kind(value: String): CorrectionKind = CorrectionKind.entries
        .singleOrNull { it.wireName == value }
        ?: throw IllegalArgumentException("Invalid correction kind")

    /**
     * Same lookup rule as kind(): exactly one filing code must match, otherwise the call throws.
     */
    private fun String.filingCode(): CorrectionFilingCode = CorrectionFilingCode.entries
        .singleOrNull { it.wireName == this }
        ?: throw IllegalArgumentException("Invalid correction filing code")

    /**
     * Every key must be a 32-hex identity, and the kind label is used in both the map and key
     * error messages. Values are decoded with the given reader.
     */
    private fun <T> dynamicMap(
        value: JsonElement,
        kind: String,
        decode: (JsonElement) -> T,
    ): Map<String, T> {
        val obj = objectValue(value, "correction $kind map")
        return obj.entrySet().associate { (key, item) -> checkedId(key, kind) to decode(item) }
    }

    /**
     * Same as the four-argument record with no optional keys.
     */
    private fun record(
        element: JsonElement,
        required: Set<String>,
        context: String,
    ): JsonObject = record(element, required, emptySet(), context)

    /**
     * Confirms the value is an object, then checks its key set before any field is read.
     */
    private fun record(
        element: JsonElement,
        required: Set<String>,
        optional: Set<String>,
        context: String,
    ): JsonObject {
        val obj = objectValue(element, context)
        exact(obj, required, optional, context)
        return obj
    }

    /**
     * Strict key check with no optional keys allowed.
     */
    private fun exact(obj: JsonObject, required: Set<String>, context: String) {
        exact(obj, required, emptySet(), context)
    }

    /**
     * Every required key must be present and every present key must be required or optional. For
     * example, a draft carrying an extra "note" key is refused.
     */
    private fun exact(obj: JsonObject, required: Set<String>, optional: Set<String>, context: String) {
        require(obj.keySet().containsAll(required) && obj.keySet().all { it in required || it in optional }) {
            "Invalid $context fields"
        }
    }

    /**
     * Non-objects, including JSON null, are refused with the context in the message.
     */
    private fun objectValue(value: JsonElement, context: String): JsonObject {
        require(value.isJsonObject) { "Invalid $context object" }
        return value.asJsonObject
    }

    /**
     * An absent key throws, but a key holding JSON null returns JsonNull, which lets the nullable
     * readers tell the two apart.
     */
    private fun field(obj: JsonObject, name: String): JsonElement =
        obj[name] ?: throw IllegalArgumentException("Missing correction field")

    /**
     * Only a JSON array is accepted; null and objects are refused.
     */
    private fun array(value: JsonElement): JsonArray {
        require(value.isJsonArray) { "Invalid correction list" }
        return value.asJsonArray
    }

    /**
     * Only JSON strings are accepted, so the number 5 is refused even though Gson could render it
     * as text.
     */
    private fun text(value: JsonElement): String {
        require(value.isJsonPrimitive && value.asJsonPrimitive.isString) { "Invalid correction text" }
        return value.asString
    }

    /**
     * JSON null gives null; any other value must be a string.
     */
    private fun nullableText(value: JsonElement): String? =
        if (value.isJsonNull) null else text(value)

    /**
     * Only a JSON boolean is accepted; the strings "true" and "false" are refused.
     */
    private fun flag(value: JsonElement): Boolean {
        require(value.isJsonPrimitive && value.asJsonPrimitive.isBoolean) { "Invalid correction flag" }
        return value.asBoolean
    }

    /**
     * The value must be a JSON number whose text parses as an Int. A value outside Int range makes
     * toIntOrNull return null and throws.
     */
    private fun wholeNumber(value: JsonElement): Int {
        require(value.isJsonPrimitive && value.asJsonPrimitive.isNumber) {
            "Invalid correction whole number"
        }
        return value.asJsonPrimitive.asString.toIntOrNull()
            ?: throw IllegalArgumentException("Invalid correction whole number")
    }

    /**
     * Reads a string and requires it to be a 32 lowercase hex identity.
     */
    private fun id(value: JsonElement, kind: String): String = checkedId(text(value), kind)

    /**
     * JSON null gives null; anything else must be a valid identity.
     */
    private fun nullableId(value: JsonElement, kind: String): String? =
        if (value.isJsonNull) null else id(value, kind)

    /**
     * Tokens must be exactly 64 lowercase hex characters.
     */
    private fun digest(value: JsonElement, kind: String): String =
        text(value).also { require(Regex("[0-9a-f]{64}").matches(it)) { "Invalid correction $kind token" } }

    /**
     * Counters must arrive as JSON strings, not numbers, and then pass checkedCounter.
     */
    private fun counter(value: JsonElement, kind: String): String =
        checkedCounter(text(value), kind)

    /**
     * Accepts "0" or digits with no leading zero, of any length. For example "0" and "42" pass,
     * while "007", "-1" and "" fail.
     */
    private fun checkedCounter(value: String, kind: String): String {
        require(value == "0" || value.matches(Regex("[1-9][0-9]*"))) { "Invalid correction $kind" }
        return value
    }

    /**
     * The regex must match the whole string, so exactly 32 lowercase hex characters are accepted;
     * uppercase letters or a 33rd character fail.
     */
    private fun checkedId(value: String, kind: String): String {
        require(Regex("[0-9a-f]{32}").matches(value)) { "Invalid correction $kind identity" }
        return value
    }

    /**
     * Writes null as JSON null; otherwise the id is checked before it is written.
     */
    private fun nullableId(value: String?, kind: String): JsonElement =
        value?.let { JsonPrimitive(checkedId(it, kind)) } ?: JsonNull.INSTANCE

    /**
     * Writes null as JSON null, and any other text as a string primitive without a format check.
     */
    private fun nullableTextJson(value: String?): JsonElement = value?.let(::JsonPrimitive) ?: JsonNull.INSTANCE

    /**
     * JSON null gives null; any other value must be an object.
     */
    private fun nullableObject(value: JsonElement): JsonObject? =
        if (value.isJsonNull) null else objectValue(value, "optional correction object")

    /**
     * Fields are added in argument order, which fixes the key order of every encoded object.
     */
    private fun objectOf(vararg fields: Pair<String, JsonElement>): JsonObject = JsonObject().apply {
        fields.forEach { (name, value) -> add(name, value) }
    }

    /**
     * Elements are encoded in the iterable's order, which preserves repair and mapping order
     * across encoding.
     */
    private fun <T> arrayOf(values: Iterable<T>, encode: (T) -> JsonElement): JsonArray =
        JsonArray().apply { values.forEach { add(encode(it)) } }
}
