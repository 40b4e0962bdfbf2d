/*
 * Converts synchronization data between three forms: strict JSON records, typed replica storage
 * documents, and the projections the sync screens use (activity payloads, checkpoints, operations,
 * cancellation reviews and replacement drafts). JSON decoding first checks each record's exact key
 * set through record and exact, then checks each value with small helpers: 32-character lowercase
 * hex identities, 64-character digests, decimal-string counters, booleans and whole numbers. Any
 * failure throws IllegalArgumentException. An operation body is typed only when its version equals
 * SUPPORTED_VERSION and its kind wire name matches exactly one SyncActionKind; otherwise it is
 * kept as Unsupported canonical text. Encoding mirrors decoding key for key, and the public encode
 * functions decode their own output and require it to equal the input.
 */
package com.norsarix.app.ui.sync

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.norsarix.app.ai.RetainedAddDraftCodec
import com.norsarix.app.ui.correction.CorrectionCodec
import com.norsarix.app.ui.correction.CorrectionInventory
import com.norsarix.app.ui.correction.CorrectionKind
import com.norsarix.app.ui.editor.DetailManagementCodec
import com.norsarix.app.ui.editor.DetailReviewKind
import com.norsarix.reconciliation.CatalogChange
import com.norsarix.reconciliation.InventoryReader
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.OwnerId
import com.norsarix.reconciliation.PersonId
import com.norsarix.reconciliation.RelationshipRole
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.Wire
import com.norsarix.reconciliation.toWire
import com.norsarix.storage.CancellationReviewDocument
import com.norsarix.storage.ReplacementDraftDocument
import com.norsarix.storage.ReplicaCheckpointDocument
import com.norsarix.storage.ReplicaDocumentCodec
import com.norsarix.storage.ReplicaItemId
import com.norsarix.storage.ReplicaOperationDescriptor
import com.norsarix.storage.ReplicaOperationId
import com.norsarix.storage.SyncActivityDocument

/**
 * Bridge between retained replica documents and synchronization projections.
 * JSON records are decoded strictly; operation bodies of unknown kinds or
 * versions are retained as canonical text so they can still be cancelled.
 */
internal object SyncActivityCodec {
    /**
     * Builds the payload straight from the storage document by unwrapping the id wrappers. Each
     * intent goes through operation(ReplicaOperationDescriptor), so a null required descriptor
     * field still throws. Notice codes are classified by the same reason rules used for JSON
     * notices.
     */
    fun activity(value: SyncActivityDocument): SyncActivityPayload = SyncActivityPayload(
        notices = value.activity.map { notice ->
            SyncActivityNotice(
                operationId = notice.operationId.value,
                reason = reason(notice.code),
                hidden = notice.hidden,
                intent = operation(notice.intent)
            )
        },
        drafts = value.drafts.map { draft ->
            SyncReplacementDraft(
                originalId = draft.originalId.value,
                cancelId = draft.cancelId.value,
                intent = operation(draft.intent)
            )
        },
        waitingForUpdate = value.waitingForUpdate
    )

    /**
     * The JSON overload is the one checkpoint(JsonElement) uses for its basis; both overloads
     * leave all inventory validation to CorrectionCodec.
     */
    fun inventory(value: JsonElement): CorrectionInventory = CorrectionCodec.inventory(value)

    fun inventory(value: InventorySnapshot): CorrectionInventory =
        CorrectionCodec.inventory(value)

    /**
     * The record must have exactly the activity, drafts and waiting_for_update keys. Every list
     * element is decoded strictly by notice or draft, so one malformed entry makes the whole
     * payload throw instead of being skipped.
     */
    fun activity(value: JsonElement): SyncActivityPayload {
        val record = record(value, ACTIVITY_FIELDS, "synchronization activity")
        return SyncActivityPayload(
            notices = array(field(record, ACTIVITY)).map(::notice),
            drafts = array(field(record, DRAFTS)).map(::draft),
            waitingForUpdate = flag(field(record, WAITING_FOR_UPDATE))
        )
    }

    /**
     * Decodes a checkpoint whose revision views may refer only to operations listed in the same
     * checkpoint, so operations must be decoded and keyed by id before the revisions are read.
     */
    fun checkpoint(value: JsonElement): SyncCheckpoint {
        val record = record(value, CHECKPOINT_FIELDS, "synchronization checkpoint")
        val operations = array(field(record, OPERATIONS))
            .map(::operation)
            .associateBy(SyncOperation::id)
        // associateBy keeps only the last operation for a repeated id, so a shrunken map reveals
        // duplicates. For example, three operations where two share an id give a map of size 2
        // against an array of size 3, and the check fails.
        require(operations.size == array(field(record, OPERATIONS)).size()) {
            "Synchronization checkpoint repeats an operation"
        }
        // Revision keys are JSON object keys, so they arrive as strings and are parsed as unsigned
        // decimals. "7" becomes 7uL, while "-1" or "abc" throw.
        val revisions = objectValue(field(record, REVISIONS), "revision views")
            .entrySet()
            .associate { (sequence, ids) ->
                val resolvedSequence = sequence.toULongOrNull()
                    ?: throw IllegalArgumentException("Invalid synchronization revision")
                // Revision 0 parses as a valid ULong, so this extra check is what rejects it.
                require(resolvedSequence > 0uL) { "Synchronization revision must be positive" }
                val order = identityList(ids, "revision operation")
                // Each view is an ordered list with no repeated ids, and every id must name an
                // operation in this checkpoint. A view [a, b, a], or one naming an id absent from
                // operations, throws.
                require(order.size == order.toSet().size && order.all(operations::containsKey)) {
                    "Invalid synchronization revision view"
                }
                resolvedSequence to order
            }
        // format must be a whole JSON number. Committed deletions are checked only as well-formed
        // identities, not against the operations.
        return SyncCheckpoint(
            format = wholeNumber(field(record, FORMAT)),
            basis = inventory(field(record, BASIS)),
            operations = operations,
            revisions = revisions,
            committedDeletedIds = identityList(field(record, COMMITTED_DELETED), "committed deletion")
        )
    }

    /**
     * Storage counterpart of the JSON checkpoint decoder. Every nullable field of the document
     * must be present, and a null throws IllegalArgumentException instead of producing a partial
     * checkpoint.
     */
    fun checkpoint(value: ReplicaCheckpointDocument): SyncCheckpoint {
        val operations = value.operations ?: throw IllegalArgumentException(
            "Synchronization checkpoint has no operations"
        )
        val operationsById = operations.map(::operation).associateBy(SyncOperation::id)
        // Same duplicate detection as the JSON path: a map smaller than the list means two
        // operations shared an id.
        require(operationsById.size == operations.size) {
            "Synchronization checkpoint repeats an operation"
        }
        // Revision keys are taken as the document holds them. Each view is unwrapped to plain ids
        // and must be free of repeats and refer only to operations decoded above.
        val revisions = (value.revisions ?: throw IllegalArgumentException(
            "Synchronization checkpoint has no revisions"
        )).mapValues { (_, view) ->
            view.operationIds.map(ReplicaOperationId::value).also { ids ->
                require(ids.size == ids.toSet().size && ids.all(operationsById::containsKey)) {
                    "Invalid synchronization revision view"
                }
            }
        }
        // The basis envelope is read into an inventory snapshot by InventoryReader and then
        // converted through CorrectionCodec, the same target type the JSON path produces.
        return SyncCheckpoint(
            format = (value.format ?: throw IllegalArgumentException("Required value was null.")).toInt(),
            basis = CorrectionCodec.inventory(
                InventoryReader.read(
                    (value.basis ?: throw IllegalArgumentException("Required value was null.")).`retainedEnvelope`
                )
            ),
            operations = operationsById,
            revisions = revisions,
            committedDeletedIds = (value.committedDeleted
                ?: throw IllegalArgumentException("Required value was null."))
                .map(ReplicaItemId::value)
        )
    }

    /**
     * Besides the usual identity checks, the review token must be exactly 64 lowercase hex
     * characters. Every dependent id must be a valid identity, and the intent is decoded strictly
     * as an operation.
     */
    fun cancellationReview(value: JsonElement): SyncCancellationReview {
        val record = record(value, CANCELLATION_REVIEW_FIELDS, "cancellation review")
        return SyncCancellationReview(
            originalId = identity(field(record, ORIGINAL_ID), "original operation"),
            cancelId = identity(field(record, CANCEL_ID), "cancellation operation"),
            reviewToken = digest(text(field(record, REVIEW_TOKEN)), "cancellation review"),
            dependentIds = identityList(
                field(record, DEPENDENT_IDS),
                "dependent operation"
            ),
            intent = operation(field(record, INTENT))
        )
    }

    /**
     * Storage-to-projection mapping: the id wrappers are unwrapped and the token is copied as
     * stored.
     */
    fun cancellationReview(value: CancellationReviewDocument): SyncCancellationReview =
        SyncCancellationReview(
            originalId = value.originalId.value,
            cancelId = value.cancelId.value,
            reviewToken = value.reviewToken,
            dependentIds = value.dependentIds.map(ReplicaOperationId::value),
            intent = operation(value.intent)
        )

    /**
     * The intent is first encoded to JSON by the private operation encoder, which validates every
     * identity, and then handed to ReplicaDocumentCodec.operation. An id that is not well formed
     * therefore throws before any storage document is built.
     */
    fun storageReview(value: SyncCancellationReview): CancellationReviewDocument =
        CancellationReviewDocument(
            originalId = ReplicaOperationId(value.originalId),
            cancelId = ReplicaOperationId(value.cancelId),
            reviewToken = value.reviewToken,
            dependentIds = value.dependentIds.map(::ReplicaOperationId),
            intent = ReplicaDocumentCodec.operation(operation(value.intent))
        )

    /**
     * Same path as storageReview: the intent is encoded to JSON and then converted into a storage
     * descriptor.
     */
    fun storageDraft(value: SyncReplacementDraft): ReplacementDraftDocument =
        ReplacementDraftDocument(
            originalId = ReplicaOperationId(value.originalId),
            cancelId = ReplicaOperationId(value.cancelId),
            intent = ReplicaDocumentCodec.operation(operation(value.intent))
        )

    /**
     * Encodes with the same keys cancellationReview expects. Identities and the token are checked
     * while the JSON is built.
     */
    fun encode(review: SyncCancellationReview): JsonObject = objectOf(
        ORIGINAL_ID to JsonPrimitive(identity(review.originalId, "original operation")),
        CANCEL_ID to JsonPrimitive(identity(review.cancelId, "cancellation operation")),
        REVIEW_TOKEN to JsonPrimitive(digest(review.reviewToken, "cancellation review")),
        DEPENDENT_IDS to array(review.dependentIds) {
            JsonPrimitive(identity(it, "dependent operation"))
        },
        INTENT to operation(review.intent)
    ).also {
        // Decoding the fresh JSON and comparing it with the input catches any value that would not
        // survive a round trip. For example, an Unsupported body whose kind names a known action
        // at version 1 would decode as a typed body, the comparison would fail, and this require
        // throws.
        require(cancellationReview(it) == review) {
            "Invalid typed cancellation review"
        }
    }

    fun encode(draft: SyncReplacementDraft): JsonObject = objectOf(
        ORIGINAL_ID to JsonPrimitive(identity(draft.originalId, "original operation")),
        CANCEL_ID to JsonPrimitive(identity(draft.cancelId, "cancellation operation")),
        INTENT to operation(draft.intent)
    ).also {
        // Round-trip guard: the draft must decode back to an equal value, or encoding throws.
        require(draft(it) == draft) { "Invalid typed replacement draft" }
    }

    /**
     * Exposes the private body encoder. Unlike the review and draft encoders, it runs no
     * round-trip check.
     */
    fun encode(body: SyncIntentBody): JsonObject = body(body)

    /**
     * Decodes one operation record. The body is interpreted only after version and kind are known,
     * because they decide whether it becomes typed or stays opaque.
     */
    fun operation(value: JsonElement): SyncOperation {
        val record = record(value, OPERATION_FIELDS, "synchronization operation")
        val version = wholeNumber(field(record, VERSION))
        val kindName = text(field(record, KIND))
        val rawBody = objectValue(field(record, BODY), "operation body")
        // Only SUPPORTED_VERSION bodies are interpreted. Any other version keeps the body as
        // canonical text even when the kind is recognised.
        val body = if (version == SUPPORTED_VERSION) {
            // singleOrNull returns null both when no kind matches and when more than one kind
            // shares the wire name, so either case falls back to Unsupported.
            val kind = SyncActionKind.entries.singleOrNull { action ->
                action.wireName == kindName
            }
            if (kind == null) {
                // Keeps the original kind name and the canonical body text, so the operation can
                // still be re-encoded later.
                SyncIntentBody.Unsupported(kindName, canonicalText(rawBody))
            } else body(kind, rawBody)
        } else SyncIntentBody.Unsupported(kindName, canonicalText(rawBody))
        // sequence, observed_revision and logical_time must be JSON strings of unsigned decimals,
        // not JSON numbers. After construction, the operation is rejected if its requires list
        // names the same prerequisite twice.
        return SyncOperation(
            version = version,
            id = identity(field(record, ID), "operation"),
            inventoryId = identity(field(record, INVENTORY_ID), "Inventory"),
            replicaId = identity(field(record, REPLICA_ID), "replica"),
            sequence = counter(field(record, SEQUENCE), "replica sequence"),
            observedRevision = counter(
                field(record, OBSERVED_REVISION),
                "observed revision"
            ),
            logicalTime = counter(field(record, LOGICAL_TIME), "logical time"),
            requires = identityList(field(record, REQUIRES), "required operation"),
            body = body
        ).also { operation ->
            require(operation.requires.size == operation.requires.toSet().size) {
                "Synchronization operation repeats a prerequisite"
            }
        }
    }

    /**
     * Storage counterpart of operation(JsonElement). Each required descriptor field that is null
     * throws IllegalArgumentException; the version and kind gating is the same.
     */
    fun operation(value: ReplicaOperationDescriptor): SyncOperation {
        val version = (value.version ?: throw IllegalArgumentException(
            "Required value was null."
        )).toInt()
        // The kind wrapper's text is matched against SyncActionKind wire names below, just as the
        // JSON kind text is.
        val kindName = value.kind?.value ?: throw IllegalArgumentException("Required value was null.")
        // Only the retained envelope of the body is used, both for typed decoding and for the
        // canonical text of unsupported bodies.
        val rawBody = (value.body ?: throw IllegalArgumentException("Required value was null.")).`retainedEnvelope`
        val body = if (version == SUPPORTED_VERSION) {
            val kind = SyncActionKind.entries.singleOrNull { action ->
                action.wireName == kindName
            }
            if (kind == null) {
                SyncIntentBody.Unsupported(kindName, canonicalText(rawBody))
            } else body(kind, rawBody)
        } else SyncIntentBody.Unsupported(kindName, canonicalText(rawBody))
        // Counters and ids are copied from the descriptor as they stand, without the text parsing
        // and identity pattern checks the JSON path applies.
        return SyncOperation(
            version = version,
            id = value.id?.value ?: throw IllegalArgumentException("Required value was null."),
            inventoryId = value.inventoryId?.value
                ?: throw IllegalArgumentException("Required value was null."),
            replicaId = value.replicaId?.value
                ?: throw IllegalArgumentException("Required value was null."),
            sequence = value.sequence
                ?: throw IllegalArgumentException("Required value was null."),
            observedRevision = value.observedRevision
                ?: throw IllegalArgumentException("Required value was null."),
            logicalTime = value.logicalTime
                ?: throw IllegalArgumentException("Required value was null."),
            requires = (value.requires ?: throw IllegalArgumentException("Required value was null."))
                .map(ReplicaOperationId::value),
            body = body
        )
    }

    /**
     * The intent is decoded before operation_id, and the two must name the same operation. A
     * notice whose operation_id differs from intent.id throws.
     */
    private fun notice(value: JsonElement): SyncActivityNotice {
        val record = record(value, NOTICE_FIELDS, "synchronization notice")
        val intent = operation(field(record, INTENT))
        val operationId = identity(field(record, OPERATION_ID), "activity operation")
        require(intent.id == operationId) {
            "Synchronization notice identifies another operation"
        }
        return SyncActivityNotice(
            operationId = operationId,
            reason = reason(text(field(record, CODE))),
            hidden = flag(field(record, HIDDEN)),
            intent = intent
        )
    }

    /**
     * Both ids are checked only for form; nothing ties them to the intent's own id.
     */
    private fun draft(value: JsonElement): SyncReplacementDraft {
        val record = record(value, DRAFT_FIELDS, "replacement draft")
        return SyncReplacementDraft(
            originalId = identity(field(record, ORIGINAL_ID), "original operation"),
            cancelId = identity(field(record, CANCEL_ID), "cancellation operation"),
            intent = operation(field(record, INTENT))
        )
    }

    /**
     * Order matters. The exact code "required_effect_missing" is matched first; then substrings
     * are tested in order, so "owner_missing" maps to MissingValue and "owner_cycle" maps to
     * FilingCycle, not OwnerConflict. Any code matching none of these becomes ChangedInventory.
     */
    private fun reason(code: String): SyncFailureReason = when {
        code == "required_effect_missing" -> SyncFailureReason.MissingDependency
        code.contains("deleted") || code.contains("missing") -> SyncFailureReason.MissingValue
        code.contains("cycle") -> SyncFailureReason.FilingCycle
        code.contains("owner") -> SyncFailureReason.OwnerConflict
        else -> SyncFailureReason.ChangedInventory
    }

    /**
     * A when expression over the enum with no else branch, so the compiler requires a branch for
     * every SyncActionKind. Most branches call exact with the body's full key set before reading
     * fields, which makes every listed key mandatory.
     */
    private fun body(kind: SyncActionKind, value: JsonObject): SyncIntentBody = when (kind) {
        SyncActionKind.PromoteDetail,
        SyncActionKind.RetireDetail,
        SyncActionKind.RenameChoice,
        SyncActionKind.RetireChoice -> {
            // The inner when needs an else because its subject is still the whole enum, but the
            // outer branch admits only these four kinds.
            val detailKind = when (kind) {
                SyncActionKind.PromoteDetail -> DetailReviewKind.Promote
                SyncActionKind.RetireDetail -> DetailReviewKind.Retire
                SyncActionKind.RenameChoice -> DetailReviewKind.RenameChoice
                SyncActionKind.RetireChoice -> DetailReviewKind.RetireChoice
                else -> error("Unexpected Detail action")
            }
            // Key checks for detail bodies are left to DetailManagementCodec.body, which receives
            // the raw object.
            SyncIntentBody.Detail(
                detailKind,
                DetailManagementCodec.body(detailKind, value)
            )
        }
        // The six catalog kinds share one body type; catalog decodes the change and the kind is
        // kept beside it.
        SyncActionKind.RenameInventory,
        SyncActionKind.CreateOwner,
        SyncActionKind.RenameOwner,
        SyncActionKind.LinkOwner,
        SyncActionKind.DefaultOwner,
        SyncActionKind.DeleteOwner -> SyncIntentBody.Catalog(catalog(kind, value), kind)
        // The body must hold only item. Its contents are decoded by RetainedAddDraftCodec.
        SyncActionKind.CreateItem -> {
            exact(value, setOf(ITEM), "Item creation body")
            SyncIntentBody.CreateItem(RetainedAddDraftCodec.decodeItem(field(value, ITEM)))
        }
        // All three keys are required. The association is decoded with the same strict rules as a
        // standalone Association.
        SyncActionKind.CreateAssociatedItem -> {
            exact(value, setOf(ITEM, ASSOCIATION_ID, ASSOCIATION), "associated Item creation body")
            SyncIntentBody.CreateAssociatedItem(
                item = RetainedAddDraftCodec.decodeItem(field(value, ITEM)),
                associationId = identity(field(value, ASSOCIATION_ID), "Association"),
                association = association(field(value, ASSOCIATION))
            )
        }
        // Both keys are required. changes may itself be empty, which decodes to a change set with
        // every field omitted.
        SyncActionKind.EditItem -> {
            exact(value, setOf(ITEM_ID, CHANGES), "Item edit body")
            SyncIntentBody.EditItem(
                itemId = identity(field(value, ITEM_ID), "Item"),
                changes = changes(field(value, CHANGES))
            )
        }
        // destination must be present but may be JSON null, which decodes to a null destination
        // id.
        SyncActionKind.MoveItems -> {
            exact(value, setOf(ITEM_IDS, DESTINATION), "Item move body")
            SyncIntentBody.MoveItems(
                itemIds = identityList(field(value, ITEM_IDS), "moved Item"),
                destinationId = nullableIdentity(field(value, DESTINATION), "destination Item")
            )
        }
        // Both the deleted item and the list of deletion targets are checked as identities.
        SyncActionKind.DeleteItem -> {
            exact(value, setOf(ITEM_ID, TARGET_IDS), "Item deletion body")
            SyncIntentBody.DeleteItem(
                itemId = identity(field(value, ITEM_ID), "deleted Item"),
                targetIds = identityList(field(value, TARGET_IDS), "deletion target")
            )
        }
        // All three keys must be present. expected_part_of and assembly_id may each be JSON null,
        // which decodes to a null id, for example when a part has no previous assembly.
        SyncActionKind.SetPart -> {
            exact(value, setOf(ITEM_ID, EXPECTED_PART_OF, ASSEMBLY_ID), "Part membership body")
            SyncIntentBody.SetPart(
                itemId = identity(field(value, ITEM_ID), "Part"),
                expectedAssemblyId = nullableIdentity(
                    field(value, EXPECTED_PART_OF),
                    "previous assembly"
                ),
                assemblyId = nullableIdentity(field(value, ASSEMBLY_ID), "assembly")
            )
        }
        // Both keys are required; the association body is validated in full.
        SyncActionKind.CreateAssociation -> {
            exact(value, setOf(ASSOCIATION_ID, ASSOCIATION), "Association creation body")
            SyncIntentBody.CreateAssociation(
                associationId = identity(field(value, ASSOCIATION_ID), "Association"),
                association = association(field(value, ASSOCIATION))
            )
        }
        // The expected association is validated in full. The new designation is read from the
        // top-level role and role_item_id keys, not from inside expected_association.
        SyncActionKind.EditAssociation -> {
            exact(
                value,
                setOf(ASSOCIATION_ID, EXPECTED_ASSOCIATION, ROLE, ROLE_ITEM_ID),
                "Association edit body"
            )
            SyncIntentBody.EditAssociation(
                associationId = identity(field(value, ASSOCIATION_ID), "Association"),
                expected = association(field(value, EXPECTED_ASSOCIATION)),
                designation = designation(field(value, ROLE), field(value, ROLE_ITEM_ID))
            )
        }
        // Carries the association as it is expected to be, alongside the id being unlinked.
        SyncActionKind.UnlinkAssociation -> {
            exact(
                value,
                setOf(ASSOCIATION_ID, EXPECTED_ASSOCIATION),
                "Association unlink body"
            )
            SyncIntentBody.UnlinkAssociation(
                associationId = identity(field(value, ASSOCIATION_ID), "Association"),
                expected = association(field(value, EXPECTED_ASSOCIATION))
            )
        }
        // Both setups must be JSON objects; their contents are validated by Setups.readSetup.
        SyncActionKind.ConfigureSetup -> {
            exact(value, setOf(EXPECTED_SETUP, SETUP), "Setup configuration body")
            SyncIntentBody.ConfigureSetup(
                expected = Setups.readSetup(objectValue(field(value, EXPECTED_SETUP), "expected Setup")),
                replacement = Setups.readSetup(objectValue(field(value, SETUP), "replacement Setup"))
            )
        }
        // The correction kind is chosen from the action kind, and all key checks are left to
        // CorrectionCodec.body.
        SyncActionKind.CorrectItem,
        SyncActionKind.ReplaceSetup -> {
            val correctionKind = if (kind == SyncActionKind.CorrectItem) {
                CorrectionKind.Item
            } else {
                CorrectionKind.SetupReplacement
            }
            SyncIntentBody.Correction(
                correctionKind,
                CorrectionCodec.body(value, correctionKind)
            )
        }
        // The body holds only the id of the cancelled operation, which must be a valid identity.
        SyncActionKind.CancelAction -> {
            exact(value, setOf(OPERATION_ID), "cancellation body")
            SyncIntentBody.CancelAction(identity(field(value, OPERATION_ID), "cancelled operation"))
        }
    }

    /**
     * Called only from the catalog branch of body, so the else branch handles the remaining enum
     * values that never reach here.
     */
    private fun catalog(kind: SyncActionKind, value: JsonObject): CatalogChange = when (kind) {
        SyncActionKind.RenameInventory -> {
            exact(value, setOf(NAME), "Inventory rename body")
            CatalogChange.RenameInventory(text(field(value, NAME)))
        }
        SyncActionKind.CreateOwner -> {
            exact(value, setOf(OWNER_ID, NAME), "Owner creation body")
            CatalogChange.CreateOwner(
                OwnerId(identity(field(value, OWNER_ID), "Owner")),
                text(field(value, NAME))
            )
        }
        SyncActionKind.RenameOwner -> {
            exact(value, setOf(OWNER_ID, NAME), "Owner rename body")
            CatalogChange.RenameOwner(
                OwnerId(identity(field(value, OWNER_ID), "Owner")),
                text(field(value, NAME))
            )
        }
        SyncActionKind.LinkOwner -> {
            exact(value, setOf(OWNER_ID, PERSON_ID), "Owner link body")
            CatalogChange.LinkOwner(
                OwnerId(identity(field(value, OWNER_ID), "Owner")),
                PersonId(identity(field(value, PERSON_ID), "Person"))
            )
        }
        SyncActionKind.DefaultOwner -> {
            exact(value, setOf(OWNER_ID), "default Owner body")
            CatalogChange.DefaultOwner(
                OwnerId(identity(field(value, OWNER_ID), "Owner"))
            )
        }
        SyncActionKind.DeleteOwner -> {
            exact(value, setOf(OWNER_ID), "Owner deletion body")
            CatalogChange.DeleteOwner(
                OwnerId(identity(field(value, OWNER_ID), "Owner"))
            )
        }
        else -> error("Unexpected catalog action")
    }

    /**
     * No key is required, but no key outside EDITABLE_ITEM_FIELDS is allowed. An absent key
     * becomes Omitted, and a present key becomes Present with its decoded value. For example,
     * {"file_in": null} yields fileIn = Present(null) and every other field Omitted, while a JSON
     * null for name throws because text rejects null.
     */
    private fun changes(value: JsonElement): SyncItemChanges {
        val record = objectValue(value, "Item changes")
        exact(
            record,
            required = emptySet(),
            optional = EDITABLE_ITEM_FIELDS,
            context = "Item changes"
        )
        return SyncItemChanges(
            name = patch(record, NAME) { text(it) },
            description = patch(record, DESCRIPTION) { text(it) },
            kindId = patch(record, KIND_ID) { identity(it, "Kind") },
            ownerId = patch(record, OWNER_ID) { identity(it, "Owner") },
            fileIn = patch(record, FILE_IN) { nullableIdentity(it, "filing Item") },
            partOf = patch(record, PART_OF) { nullableIdentity(it, "assembly Item") },
            details = patch(record, DETAILS) { element ->
                array(element).map(RetainedAddDraftCodec::decodeDetail)
            },
            photos = patch(record, PHOTOS) { element ->
                array(element).map(RetainedAddDraftCodec::decodePhoto)
            }
        )
    }

    /**
     * ends must be a list of valid identities. The role and its item are decoded together so that
     * unknown role names are kept.
     */
    private fun association(value: JsonElement): SyncAssociation {
        val record = record(value, ASSOCIATION_FIELDS, "Association")
        return SyncAssociation(
            ends = identityList(
                field(record, ENDS),
                "Association endpoint"
            ),
            designation = designation(field(record, ROLE), field(record, ROLE_ITEM_ID))
        )
    }

    /**
     * When role is JSON null, roleName is null and unsupportedRole stays null. A role string that
     * matches no RelationshipRole wire name, for example "mentor", gives role = null and
     * unsupportedRole = "mentor", so it can be written back unchanged.
     */
    private fun designation(role: JsonElement, item: JsonElement): SyncAssociationDesignation {
        val roleName = nullableText(role)
        val known = RelationshipRole.entries.singleOrNull { it.wireName == roleName }
        return SyncAssociationDesignation(
            role = known,
            itemId = nullableIdentity(item, "Association role Item"),
            unsupportedRole = roleName?.takeIf { known == null }
        )
    }

    /**
     * Counters are written as decimal strings so that counter can read them back. The kind comes
     * from body.kind; when that is null, the body is cast to Unsupported for its stored wire kind,
     * and the cast throws for any other body.
     */
    private fun operation(value: SyncOperation): JsonObject = objectOf(
        VERSION to JsonPrimitive(value.version),
        ID to JsonPrimitive(identity(value.id, "operation")),
        INVENTORY_ID to JsonPrimitive(identity(value.inventoryId, "Inventory")),
        REPLICA_ID to JsonPrimitive(identity(value.replicaId, "replica")),
        SEQUENCE to JsonPrimitive(value.sequence.toString()),
        OBSERVED_REVISION to JsonPrimitive(value.observedRevision.toString()),
        LOGICAL_TIME to JsonPrimitive(value.logicalTime.toString()),
        REQUIRES to array(value.requires) {
            JsonPrimitive(identity(it, "required operation"))
        },
        KIND to JsonPrimitive(
            value.body.kind?.wireName
                ?: (value.body as SyncIntentBody.Unsupported).wireKind
        ),
        BODY to body(value.body)
    )

    /**
     * Each branch writes the same key set its decode branch demands, so encoded bodies pass exact
     * on the way back in.
     */
    private fun body(value: SyncIntentBody): JsonObject = when (value) {
        is SyncIntentBody.Catalog -> catalog(value.change)
        is SyncIntentBody.CreateItem -> objectOf(
            ITEM to RetainedAddDraftCodec.encodeItem(value.item)
        )
        is SyncIntentBody.CreateAssociatedItem -> objectOf(
            ITEM to RetainedAddDraftCodec.encodeItem(value.item),
            ASSOCIATION_ID to JsonPrimitive(
                identity(value.associationId, "Association")
            ),
            ASSOCIATION to association(value.association)
        )
        is SyncIntentBody.EditItem -> objectOf(
            ITEM_ID to JsonPrimitive(identity(value.itemId, "Item")),
            CHANGES to changes(value.changes)
        )
        is SyncIntentBody.MoveItems -> objectOf(
            ITEM_IDS to array(value.itemIds) {
                JsonPrimitive(identity(it, "moved Item"))
            },
            DESTINATION to nullableIdentityJson(value.destinationId, "destination Item")
        )
        is SyncIntentBody.DeleteItem -> objectOf(
            ITEM_ID to JsonPrimitive(identity(value.itemId, "deleted Item")),
            TARGET_IDS to array(value.targetIds) {
                JsonPrimitive(identity(it, "deletion target"))
            }
        )
        is SyncIntentBody.SetPart -> objectOf(
            ITEM_ID to JsonPrimitive(identity(value.itemId, "Part")),
            EXPECTED_PART_OF to nullableIdentityJson(
                value.expectedAssemblyId,
                "previous assembly"
            ),
            ASSEMBLY_ID to nullableIdentityJson(value.assemblyId, "assembly")
        )
        is SyncIntentBody.CreateAssociation -> objectOf(
            ASSOCIATION_ID to JsonPrimitive(identity(value.associationId, "Association")),
            ASSOCIATION to association(value.association)
        )
        is SyncIntentBody.EditAssociation -> objectOf(
            ASSOCIATION_ID to JsonPrimitive(identity(value.associationId, "Association")),
            EXPECTED_ASSOCIATION to association(value.expected),
            ROLE to roleJson(value.designation),
            ROLE_ITEM_ID to nullableIdentityJson(
                value.designation.itemId,
                "Association role Item"
            )
        )
        is SyncIntentBody.UnlinkAssociation -> objectOf(
            ASSOCIATION_ID to JsonPrimitive(identity(value.associationId, "Association")),
            EXPECTED_ASSOCIATION to association(value.expected)
        )
        is SyncIntentBody.Detail -> DetailManagementCodec.body(value.reviewBody)
        is SyncIntentBody.ConfigureSetup -> objectOf(
            EXPECTED_SETUP to value.expected.toWire(),
            SETUP to value.replacement.toWire()
        )
        is SyncIntentBody.Correction -> CorrectionCodec.body(value.correctionBody)
        is SyncIntentBody.CancelAction -> objectOf(
            OPERATION_ID to JsonPrimitive(identity(value.operationId, "cancelled operation"))
        )
        is SyncIntentBody.Unsupported -> objectValue(
            Wire.decode(value.canonicalBody),
            "unsupported operation body"
        )
    }

    /**
     * Owner and person ids are validated as identities; names are written as given.
     */
    private fun catalog(value: CatalogChange): JsonObject = when (value) {
        is CatalogChange.RenameInventory -> objectOf(NAME to JsonPrimitive(value.name))
        is CatalogChange.CreateOwner -> objectOf(
            OWNER_ID to JsonPrimitive(identity(value.ownerId.value, "Owner")),
            NAME to JsonPrimitive(value.name)
        )
        is CatalogChange.RenameOwner -> objectOf(
            OWNER_ID to JsonPrimitive(identity(value.ownerId.value, "Owner")),
            NAME to JsonPrimitive(value.name)
        )
        is CatalogChange.LinkOwner -> objectOf(
            OWNER_ID to JsonPrimitive(identity(value.ownerId.value, "Owner")),
            PERSON_ID to JsonPrimitive(identity(value.personId.value, "Person"))
        )
        is CatalogChange.DefaultOwner -> objectOf(
            OWNER_ID to JsonPrimitive(identity(value.ownerId.value, "Owner"))
        )
        is CatalogChange.DeleteOwner -> objectOf(
            OWNER_ID to JsonPrimitive(identity(value.ownerId.value, "Owner"))
        )
    }

    /**
     * Only Present patches are written, so an Omitted field becomes an absent key, which patch
     * decodes back to Omitted. Present(null) for file_in or part_of is written as JSON null.
     */
    private fun changes(value: SyncItemChanges): JsonObject = JsonObject().also { result ->
        result.putPatch(NAME, value.name) { JsonPrimitive(it) }
        result.putPatch(DESCRIPTION, value.description) { JsonPrimitive(it) }
        result.putPatch(KIND_ID, value.kindId) { JsonPrimitive(identity(it, "Kind")) }
        result.putPatch(OWNER_ID, value.ownerId) { JsonPrimitive(identity(it, "Owner")) }
        result.putPatch(FILE_IN, value.fileIn) { nullableIdentityJson(it, "filing Item") }
        result.putPatch(PART_OF, value.partOf) { nullableIdentityJson(it, "assembly Item") }
        result.putPatch(DETAILS, value.details) { details ->
            array(details, RetainedAddDraftCodec::encodeDetail)
        }
        result.putPatch(PHOTOS, value.photos) { photos ->
            array(photos, RetainedAddDraftCodec::encodePhoto)
        }
    }

    /**
     * Written with exactly the keys in ASSOCIATION_FIELDS, which the association decoder requires.
     */
    private fun association(value: SyncAssociation): JsonObject = objectOf(
        ENDS to array(value.ends) {
            JsonPrimitive(identity(it, "Association endpoint"))
        },
        ROLE to roleJson(value.designation),
        ROLE_ITEM_ID to nullableIdentityJson(
            value.designation.itemId,
            "Association role Item"
        )
    )

    /**
     * unsupportedRole is checked first so that an unrecognised role keeps its original text. With
     * neither an unsupported nor a known role set, the role is written as JSON null.
     */
    private fun roleJson(designation: SyncAssociationDesignation): JsonElement = when {
        designation.unsupportedRole != null -> JsonPrimitive(designation.unsupportedRole)
        designation.role != null -> JsonPrimitive(designation.role.wireName)
        else -> JsonNull.INSTANCE
    }

    /**
     * Leaves the key out entirely for any patch that is not Present, which keeps the omitted and
     * explicit-null cases distinct.
     */
    private fun <T> JsonObject.putPatch(
        name: String,
        patch: SyncPatch<T>,
        encode: (T) -> JsonElement
    ) {
        if (patch is SyncPatch.Present) add(name, encode(patch.value))
    }

    /**
     * A key that is present but set to JSON null still reaches decode, so each field's decoder
     * decides whether null is allowed.
     */
    private fun <T> patch(
        value: JsonObject,
        name: String,
        decode: (JsonElement) -> T
    ): SyncPatch<T> {
        val item = value.get(name) ?: return SyncPatch.Omitted
        return SyncPatch.Present(decode(item))
    }

    /**
     * With a single set, every listed field is required and no other key is allowed.
     */
    private fun record(
        value: JsonElement,
        fields: Set<String>,
        context: String
    ): JsonObject = record(value, fields, emptySet(), context)

    private fun record(
        value: JsonElement,
        required: Set<String>,
        optional: Set<String>,
        context: String
    ): JsonObject {
        // The value must be a JSON object before its keys can be checked.
        val record = objectValue(value, context)
        exact(record, required, optional, context)
        return record
    }

    private fun exact(value: JsonObject, fields: Set<String>, context: String) {
        exact(value, fields, emptySet(), context)
    }

    /**
     * Every required key must be present, and every present key must be required or optional. With
     * required {a, b} and nothing optional, the key sets {a, b, c} and {a} both throw. A key
     * mapped to JSON null still counts as present.
     */
    private fun exact(
        value: JsonObject,
        required: Set<String>,
        optional: Set<String>,
        context: String
    ) {
        val present = value.keySet()
        require(present.containsAll(required) && present.all { it in required || it in optional }) {
            "Invalid $context fields"
        }
    }

    /**
     * Used only after exact has passed, so the missing case is reached only when a key was absent
     * and not in the required set.
     */
    private fun field(value: JsonObject, name: String): JsonElement =
        value.get(name) ?: throw IllegalArgumentException("Missing synchronization field")

    /**
     * Rejects arrays, primitives and JSON null alike.
     */
    private fun objectValue(value: JsonElement, context: String): JsonObject =
        if (value.isJsonObject) value.asJsonObject else throw IllegalArgumentException(
            "Invalid $context object"
        )

    private fun array(value: JsonElement): JsonArray =
        if (value.isJsonArray) value.asJsonArray
        else throw IllegalArgumentException("Invalid synchronization list")

    /**
     * Only JSON strings count; numbers, booleans and null throw.
     */
    private fun text(value: JsonElement): String =
        if (value.isJsonPrimitive && value.asJsonPrimitive.isString) value.asString
        else throw IllegalArgumentException("Invalid synchronization text")

    /**
     * Lets JSON null mean no value while still rejecting non-string primitives.
     */
    private fun nullableText(value: JsonElement): String? =
        if (value.isJsonNull) null else text(value)

    /**
     * Only JSON booleans are accepted; the string "true" throws.
     */
    private fun flag(value: JsonElement): Boolean =
        if (value.isJsonPrimitive && value.asJsonPrimitive.isBoolean) value.asBoolean
        else throw IllegalArgumentException("Invalid synchronization flag")

    /**
     * asInt also accepts the string "3" and truncates 3.7 to 3, and it throws for values it cannot
     * read at all. Comparing a fresh JsonPrimitive of the result with the original value rejects
     * both of those inputs.
     */
    private fun wholeNumber(value: JsonElement): Int {
        val number = runCatching { value.asInt }.getOrNull()
            ?: throw IllegalArgumentException("Invalid synchronization number")
        require(JsonPrimitive(number) == value) {
            "Synchronization number must be whole"
        }
        return number
    }

    /**
     * The counter must be a JSON string holding an unsigned decimal. "18446744073709551615" is
     * accepted, while "-1", an empty text or a JSON number 5 throw.
     */
    private fun counter(value: JsonElement, context: String): ULong =
        text(value).toULongOrNull() ?: throw IllegalArgumentException("Invalid $context")

    private fun identity(value: JsonElement, context: String): String =
        identity(text(value), context)

    private fun nullableIdentity(value: JsonElement, context: String): String? =
        if (value.isJsonNull) null else identity(value, context)

    /**
     * The whole value must be exactly 32 characters from 0-9 and a-f. Uppercase hex and any other
     * length are rejected.
     */
    private fun identity(value: String, context: String): String {
        require(IDENTITY.matches(value)) { "Invalid $context identity" }
        return value
    }

    /**
     * Same rule as identity, but exactly 64 lowercase hex characters.
     */
    private fun digest(value: String, context: String): String {
        require(DIGEST.matches(value)) { "Invalid $context token" }
        return value
    }

    /**
     * The value must be an array, and each element must be a string identity; repeats are not
     * checked here.
     */
    private fun identityList(value: JsonElement, context: String): List<String> =
        array(value).map { identity(it, context) }

    /**
     * A null id becomes JSON null, mirroring nullableIdentity on the decode side.
     */
    private fun nullableIdentityJson(value: String?, context: String): JsonElement =
        value?.let { JsonPrimitive(identity(it, context)) } ?: JsonNull.INSTANCE

    /**
     * Wire.canonical produces bytes that are read as UTF-8. The resulting text is what Unsupported
     * keeps and what body later passes to Wire.decode.
     */
    private fun canonicalText(value: JsonObject): String =
        String(Wire.canonical(value), Charsets.UTF_8)

    /**
     * Fields are added in the order given; a repeated name would replace the earlier value.
     */
    private fun objectOf(vararg fields: Pair<String, JsonElement>): JsonObject = JsonObject().also {
        fields.forEach { (name, value) -> it.add(name, value) }
    }

    /**
     * Preserves the iteration order of values in the resulting array.
     */
    private fun <T> array(values: Iterable<T>, encode: (T) -> JsonElement): JsonArray =
        JsonArray().also { array -> values.forEach { array.add(encode(it)) } }

    /**
     * The only operation version whose bodies are decoded into typed intents.
     */
    private const val SUPPORTED_VERSION = 1
    private const val ACTION_ID = "action_id"
    private const val VERSION = "version"
    private const val ID = "id"
    private const val INVENTORY_ID = "inventory_id"
    private const val REPLICA_ID = "replica_id"
    private const val SEQUENCE = "sequence"
    private const val OBSERVED_REVISION = "observed_revision"
    private const val LOGICAL_TIME = "logical_time"
    private const val REQUIRES = "requires"
    private const val KIND = "kind"
    private const val BODY = "body"
    private const val OPERATION_ID = "operation_id"
    private const val CODE = "code"
    private const val HIDDEN = "hidden"
    private const val ORIGINAL_ID = "original_id"
    private const val CANCEL_ID = "cancel_id"
    private const val INTENT = "intent"
    private const val ACTIVITY = "activity"
    private const val DRAFTS = "drafts"
    private const val WAITING_FOR_UPDATE = "waiting_for_update"
    private const val FORMAT = "format"
    private const val BASIS = "basis"
    private const val OPERATIONS = "operations"
    private const val REVISIONS = "revisions"
    private const val COMMITTED_DELETED = "committed_deleted"
    private const val REVIEW_TOKEN = "review_token"
    private const val DEPENDENT_IDS = "dependent_ids"
    private const val ASSOCIATION_ID = "association_id"
    private const val EXPECTED_ASSOCIATION = "expected_association"
    private const val ITEM = "item"
    private const val ITEM_ID = "item_id"
    private const val ITEM_IDS = "item_ids"
    private const val CHANGES = "changes"
    private const val DESTINATION = "destination"
    private const val TARGET_IDS = "target_ids"
    private const val EXPECTED_PART_OF = "expected_part_of"
    private const val ASSEMBLY_ID = "assembly_id"
    private const val ASSOCIATION = "association"
    private const val ENDS = "ends"
    private const val ROLE = "role"
    private const val ROLE_ITEM_ID = "role_item_id"
    private const val EXPECTED_SETUP = "expected_setup"
    private const val SETUP = "setup"
    private const val NAME = "name"
    private const val DESCRIPTION = "description"
    private const val KIND_ID = "kind_id"
    private const val OWNER_ID = "owner_id"
    private const val FILE_IN = "file_in"
    private const val PART_OF = "part_of"
    private const val DETAILS = "details"
    private const val PHOTOS = "photos"
    private const val PERSON_ID = "person_id"

    /**
     * Identities are 32 lowercase hex characters, and review tokens are 64 lowercase hex
     * characters.
     */
    private val IDENTITY = Regex("[0-9a-f]{32}")
    private val DIGEST = Regex("[0-9a-f]{64}")
    /**
     * These sets fix the exact key set of each record, so any new wire key must be added here or
     * records carrying it will be rejected.
     */
    private val ACTIVITY_FIELDS = setOf(ACTIVITY, DRAFTS, WAITING_FOR_UPDATE)
    private val CHECKPOINT_FIELDS = setOf(
        FORMAT,
        BASIS,
        OPERATIONS,
        REVISIONS,
        COMMITTED_DELETED
    )
    private val OPERATION_FIELDS = setOf(
        VERSION,
        ID,
        INVENTORY_ID,
        REPLICA_ID,
        SEQUENCE,
        OBSERVED_REVISION,
        LOGICAL_TIME,
        REQUIRES,
        KIND,
        BODY
    )
    private val NOTICE_FIELDS = setOf(OPERATION_ID, CODE, HIDDEN, INTENT)
    private val DRAFT_FIELDS = setOf(ORIGINAL_ID, CANCEL_ID, INTENT)
    private val CANCELLATION_REVIEW_FIELDS = setOf(
        ORIGINAL_ID,
        CANCEL_ID,
        REVIEW_TOKEN,
        DEPENDENT_IDS,
        INTENT
    )
    private val ASSOCIATION_FIELDS = setOf(
        ENDS,
        ROLE,
        ROLE_ITEM_ID
    )
    /**
     * Every key here is optional in an item-changes object, and no other key is allowed there.
     */
    private val EDITABLE_ITEM_FIELDS = setOf(
        NAME,
        DESCRIPTION,
        KIND_ID,
        OWNER_ID,
        FILE_IN,
        PART_OF,
        DETAILS,
        PHOTOS
    )
}
