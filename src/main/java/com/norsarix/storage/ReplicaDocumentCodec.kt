/*
 * Converts between Gson JSON trees and typed replica documents: sync exchanges, snapshots,
 * checkpoints, inventory bases, operations and receipts. Each parsed document keeps the JSON it
 * was read from as its retained envelope. The builders either assemble new JSON or edit a deep
 * copy of an envelope, then parse the result again, so the typed fields always match the JSON that
 * travels or is stored. Optional fields are read leniently and become null when missing or
 * mistyped. Identities inside lists, receipts, blob references and tracking owners are strict and
 * throw IllegalArgumentException. Recursive walkers find blob references, Photo media types and
 * single Photo objects anywhere in a tree, and small mappers turn reconciliation outcomes into
 * ReplicaProgress values.
 */
package com.norsarix.storage

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.norsarix.reconciliation.InventoryReader
import com.norsarix.reconciliation.ReconciliationResult
import com.norsarix.reconciliation.ReconciliationStatus
import com.norsarix.reconciliation.SnapshotPhoto
import com.norsarix.reconciliation.SupportedOperationKind

object ReplicaDocumentCodec {
    /**
     * These are the only media types photoReferences accepts. Any object that has a blob_id but a
     * missing or different media_type makes the walk throw.
     */
    private val PHOTO_MEDIA = setOf("image/jpeg", "image/png", "image/webp")

    /**
     * Parses like basis, but an inventory_id that is missing, not a JSON string, or refused by the
     * ReplicaInventoryId constructor throws here instead of becoming null. Only the identity is
     * checked, and the whole envelope is kept.
     */
    fun creationBasis(value: JsonObject): InventoryBasisDocument {
        val basis = basis(value)
        return InventoryBasisDocument(
            requireNotNull(basis.inventoryId) { "Inventory basis has no valid identity" },
            basis.retainedEnvelope,
        )
    }

    fun exchange(value: JsonObject): SyncExchangeDocument {
        // The operation list is required, but each element goes through the lenient operation
        // parser, so a non-object element yields a descriptor whose fields are all null rather
        // than an error.
        val operations = requireNotNull(value.get(OPERATIONS)?.takeIf(JsonElement::isJsonArray)?.asJsonArray) {
            "Sync request has no operation list"
        }
        // The format must be a JSON number whose text parses as a Long. For example, 1 is read as
        // 1, while 1.5 or "1" gives null.
        return SyncExchangeDocument(
            format = value.get(FORMAT).integralOrNull(),
            operations = operations.map(::operation),
            // A bare request carries nothing but the format and the operation list.
            hasOnlyKnownFields = value.size() == 2 && value.has(FORMAT),
            retainedEnvelope = value,
        )
    }

    /**
     * Builds a format 1 request from copies of the descriptors' envelopes, so the request and the
     * descriptors never share JSON nodes. Because the object holds exactly format and operations,
     * the parsed result has hasOnlyKnownFields set to true.
     */
    fun exchangeEnvelope(operations: Collection<ReplicaOperationDescriptor>): SyncExchangeDocument =
        exchange(
            JsonObject().apply {
                addProperty(FORMAT, 1)
                add(OPERATIONS, JsonArray().also { array -> operations.forEach { array.add(it.retainedEnvelope.deepCopy()) } })
            },
        )

    /**
     * The checkpoint is parsed only when it is a JSON object. It is read first because the
     * tracking owner is validated against the checkpoint's basis.
     */
    fun snapshot(value: JsonObject): ReplicaSnapshotDocument {
        val checkpoint = value.get(CHECKPOINT).objectOrNull()?.let(::checkpoint)
        // Each receipt value must be an object, otherwise the whole snapshot fails. The sorted map
        // gives a stable iteration order by operation id.
        val receipts = value.get(RECEIPTS).objectOrNull()?.entrySet()?.associate {
            ReplicaOperationId(it.key) to receipt(requireNotNull(it.value.objectOrNull()) { "Snapshot receipt is not an object" })
        }?.toSortedMap()
        return ReplicaSnapshotDocument(
            format = value.get(FORMAT).integralOrNull(),
            revision = value.get(REVISION).counterOrNull(),
            checkpoint = checkpoint,
            receipts = receipts,
            trackingOwner = trackingOwner(value, checkpoint),
            retainedEnvelope = value,
        )
    }

    fun checkpoint(value: JsonObject): ReplicaCheckpointDocument {
        // A missing or non-array operations field gives null, not an empty list. Later steps such
        // as appendOperation and merge then reject the checkpoint.
        val operations = (value.get(OPERATIONS)?.takeIf(JsonElement::isJsonArray)?.asJsonArray)?.map(::operation)
        // Revision keys must be unsigned decimal text: "3" becomes 3uL, while "-1" or "x" throws.
        // Each value must be an array of strings. Because the sorted keys are ULong, "10" comes
        // after "9" rather than after "1".
        return ReplicaCheckpointDocument(
            format = value.get(FORMAT).integralOrNull(),
            basis = value.get(BASIS).objectOrNull()?.let(::basis),
            operations = operations,
            revisions = (value.get(REVISIONS).objectOrNull()?.entrySet())?.associate { (number, view) ->
                (number.toULongOrNull() ?: throw IllegalArgumentException("Invalid revision number")) to (
                    (view.takeIf(JsonElement::isJsonArray)?.asJsonArray)?.map {
                        ReplicaOperationId(it.strictText("Invalid revision Intent identity"))
                    }?.let { ReplicaRevisionView(it, view) } ?: throw IllegalArgumentException("Invalid revision view")
                    )
            }?.toSortedMap(),
            committedDeleted = (value.get(COMMITTED_DELETED)?.takeIf(JsonElement::isJsonArray)?.asJsonArray)?.map {
                // Committed deletion entries are strict, so a non-string element fails the whole
                // checkpoint. A missing list still gives null.
                ReplicaItemId(it.strictText("Invalid committed Item identity"))
            },
            retainedEnvelope = value,
        )
    }

    fun basis(value: JsonObject): ReplicaBasisDocument {
        val owners = value.get(OWNERS).objectOrNull()?.keySet()?.map { ReplicaOwnerId(it) }?.toSet()
        // Only the keys of the owners object are used, and their values are ignored. A schema
        // outside the Int range, such as 2147483648, gives null rather than wrapping. A refused
        // inventory identity also becomes null here, while ReplicaOwnerId is not wrapped in
        // runCatching, so anything it throws propagates.
        return ReplicaBasisDocument(
            inventoryId = value.get(INVENTORY_ID).textOrNull()?.let {
                runCatching { ReplicaInventoryId(it) }.getOrNull()
            },
            schema = value.get(SCHEMA).integralOrNull()?.takeIf { it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }?.toInt(),
            name = value.get(NAME).textOrNull(),
            ownerIds = owners,
            defaultOwnerId = value.get(DEFAULT_OWNER_ID).textOrNull()?.let { ReplicaOwnerId(it) },
            retainedEnvelope = value,
        )
    }

    /**
     * Seeds a format 2 checkpoint with a copied basis and empty operations, revisions and
     * deletions, so appendOperation, withRevision and merge find non-null lists. Format 2 also
     * matches the checkpoint_format that snapshotEnvelope advertises.
     */
    fun emptyCheckpoint(basis: InventoryBasisDocument): ReplicaCheckpointDocument =
        checkpoint(
            JsonObject().apply {
                addProperty(FORMAT, 2)
                add(BASIS, basis.retainedEnvelope.deepCopy())
                add(OPERATIONS, JsonArray())
                add(REVISIONS, JsonObject())
                add(COMMITTED_DELETED, JsonArray())
            },
        )

    /**
     * Fails when the checkpoint has no operation list. The appended descriptor goes through
     * withOperations, so its envelope is copied into a new array.
     */
    fun appendOperation(
        checkpoint: ReplicaCheckpointDocument,
        operation: ReplicaOperationDescriptor,
    ): ReplicaCheckpointDocument =
        withOperations(
            checkpoint,
            requireNotNull(checkpoint.operations) { "Checkpoint has no operation list" } + operation,
        )

    /**
     * Sequence, observed revision and logical time are written as decimal strings, for example 7uL
     * becomes "7". counterOrNull reads only strings, and this form keeps the full ULong range
     * exact. The body is deep-copied, so later edits to the request leave the descriptor
     * unchanged.
     */
    fun localOperation(
        request: StoreOperationRequest,
        inventory: ReplicaInventoryId,
        replica: ReplicaClientId,
        sequence: ULong,
        baseline: ULong,
        time: ULong,
    ): ReplicaOperationDescriptor =
        operation(
            JsonObject().apply {
                addProperty(VERSION, 1)
                addProperty(ID, request.id.value)
                addProperty(INVENTORY_ID, inventory.value)
                addProperty(REPLICA_ID, replica.value)
                addProperty(SEQUENCE, sequence.toString())
                addProperty(OBSERVED_REVISION, baseline.toString())
                addProperty(LOGICAL_TIME, time.toString())
                add(REQUIRES, JsonArray().also { array -> request.requires.forEach { array.add(it.value) } })
                addProperty(KIND, request.kind.wireName)
                add(BODY, request.body.deepCopy())
            },
        )

    /**
     * Bodies are compared with Gson's structural JSON equality. A descriptor whose body failed to
     * parse has a null body and therefore never matches.
     */
    fun matches(operation: ReplicaOperationDescriptor, request: StoreOperationRequest): Boolean =
        operation.id == request.id &&
            operation.kind?.value == request.kind.wireName &&
            operation.body?.retainedEnvelope == request.body &&
            operation.requires == request.requires

    /**
     * Replaces the whole operations array, in the iteration order of the given collection. Every
     * other top-level key of the envelope is kept.
     */
    fun withOperations(
        checkpoint: ReplicaCheckpointDocument,
        operations: Collection<ReplicaOperationDescriptor>,
    ): ReplicaCheckpointDocument {
        val envelope = checkpoint.retainedEnvelope.deepCopy()
        envelope.add(OPERATIONS, JsonArray().also { array -> operations.forEach { array.add(it.retainedEnvelope.deepCopy()) } })
        return this.checkpoint(envelope)
    }

    /**
     * Zero is rejected. Ids are sorted before storing, so the same set always yields the same
     * array. An existing entry for that revision number is overwritten, and a missing or
     * non-object revisions field is replaced by a new object.
     */
    fun withRevision(
        checkpoint: ReplicaCheckpointDocument,
        revision: ULong,
        operationIds: Collection<ReplicaOperationId>,
    ): ReplicaCheckpointDocument {
        require(revision > 0uL) { "Revision must be positive" }
        val envelope = checkpoint.retainedEnvelope.deepCopy()
        val revisions = envelope.get(REVISIONS).objectOrNull() ?: JsonObject().also { envelope.add(REVISIONS, it) }
        revisions.add(
            revision.toString(),
            JsonArray().also { array -> operationIds.sorted().forEach { array.add(it.value) } },
        )
        return this.checkpoint(envelope)
    }

    /**
     * Replaces the deletion list with the ids in sorted order. Duplicates in the input are kept,
     * so merge passes a sorted set.
     */
    fun withCommittedDeleted(
        checkpoint: ReplicaCheckpointDocument,
        deletedIds: Collection<ReplicaItemId>,
    ): ReplicaCheckpointDocument {
        val envelope = checkpoint.retainedEnvelope.deepCopy()
        envelope.add(COMMITTED_DELETED, JsonArray().also { array -> deletedIds.sorted().forEach { array.add(it.value) } })
        return this.checkpoint(envelope)
    }

    /**
     * Both sides must carry equal basis JSON and equal format, otherwise IllegalStateException. An
     * operation id found on both sides must have identical JSON, or the merge fails.
     */
    fun merge(local: ReplicaCheckpointDocument, remote: ReplicaCheckpointDocument): ReplicaCheckpointDocument {
        check(local.basis?.retainedEnvelope == remote.basis?.retainedEnvelope && local.format == remote.format) {
            "Inventory basis changed without a proved upgrade."
        }
        val operations = local.operationsById()
        remote.operationsById().forEach { (id, operation) ->
            check(operations.put(id, operation)?.retainedEnvelope in setOf(null, operation.retainedEnvelope)) {
                "Intent identity already has different values."
            }
        }

        // The local envelope is the base, so top-level keys that exist only in the remote envelope
        // are not carried over. Only operations, revisions and deletions come from both sides.
        val mergedOperations = withOperations(local, operations.values)
        // Revision numbers present on both sides must map to identical id arrays. For example,
        // local {1:[a]} with remote {1:[a],2:[b]} yields {1:[a],2:[b]}, while remote {1:[c]}
        // throws.
        val revisions = requireNotNull(mergedOperations.revisions) { "Checkpoint has no revision map" }.toMutableMap()
        requireNotNull(remote.revisions) { "Checkpoint has no revision map" }.forEach { (revision, operationIds) ->
            check(revisions[revision]?.retainedEnvelope in setOf(null, operationIds.retainedEnvelope)) {
                "Authenticated revision changed."
            }
            revisions[revision] = operationIds
        }

        // The revisions object is rebuilt in ascending numeric order, so key order does not depend
        // on which side was local.
        val withRevisions = checkpoint(
            mergedOperations.retainedEnvelope.deepCopy().apply {
                add(
                    REVISIONS,
                    JsonObject().apply {
                        revisions.toSortedMap().forEach { (revision, operationIds) ->
                            add(revision.toString(), operationIds.retainedEnvelope.deepCopy())
                        }
                    },
                )
            },
        )

        // Committed deletions of both sides are kept as a sorted union.
        return withCommittedDeleted(
            withRevisions,
            (
                requireNotNull(local.committedDeleted) { "Checkpoint has no committed deletion evidence" } +
                    requireNotNull(remote.committedDeleted) { "Checkpoint has no committed deletion evidence" }
                ).toSortedSet(),
        )
    }

    /**
     * Records the text that Store.encoded gives for the operation's JSON, together with the
     * sorted, de-duplicated blob ids found anywhere inside it. Parsing the result back through
     * receipt(JsonObject) checks both fields.
     */
    fun receipt(operation: ReplicaOperationDescriptor): ReplicaReceiptDocument =
        receipt(
            JsonObject().apply {
                addProperty(INTENT, Store.encoded(operation.retainedEnvelope))
                add(BLOB_IDS, JsonArray().also { array -> blobIds(operation.retainedEnvelope).forEach { array.add(it.value) } })
            },
        )

    fun snapshotEnvelope(
        checkpoint: ReplicaCheckpointDocument,
        receipts: Map<ReplicaOperationId, ReplicaReceiptDocument>,
        evaluation: ReconciliationResult,
        trackingOwner: ReplicaTrackingOwner,
        supportedSchemas: Set<Int>,
        supportedKinds: Set<SupportedOperationKind>,
    ): ReplicaSnapshotDocument {
        // A single local value, 1, serves as both the snapshot format and the only advertised
        // operation version.
        val envelope = JsonObject().apply {
            val schema = 1
            addProperty(FORMAT, schema)
            addProperty(REVISION, checkpoint.latestRevision.toString())
            // The checkpoint and receipts are copied, so the snapshot shares no JSON nodes with
            // its inputs. Receipts are written in sorted id order.
            add(CHECKPOINT, checkpoint.retainedEnvelope.deepCopy())
            add(
                RECEIPTS,
                JsonObject().also { map ->
                    receipts.toSortedMap().forEach { (id, receipt) -> map.add(id.value, receipt.retainedEnvelope.deepCopy()) }
                },
            )
            // Only blob references inside the checkpoint are listed. References that appear only
            // in receipts are not.
            add(BLOB_IDS, JsonArray().also { array -> blobIds(checkpoint).forEach { array.add(it.value) } })
            addProperty(STATUS, evaluation.status.wireName)
            addProperty(CODE, evaluation.code)
            add(
                "capabilities",
                JsonObject().apply {
                    addProperty("checkpoint_format", 2)
                    add("schemas", JsonArray().also { array -> supportedSchemas.sorted().forEach { array.add(it) } })
                    add("operation_versions", JsonArray().apply { add(schema) })
                    add("kinds", JsonArray().also { array -> supportedKinds.map { it.wireName }.sorted().forEach { array.add(it) } })
                },
            )
            // The three owner states stay distinct in JSON: Omitted leaves the key out, Unlinked
            // writes JSON null, and Identified writes the id. Parsing back with snapshot reverses
            // this and throws when an identified owner is not in the basis owner catalog.
            when (trackingOwner) {
                ReplicaTrackingOwner.Omitted -> Unit
                ReplicaTrackingOwner.Unlinked -> add(TRACKING_OWNER_ID, JsonNull.INSTANCE)
                is ReplicaTrackingOwner.Identified -> addProperty(TRACKING_OWNER_ID, trackingOwner.ownerId.value)
            }
        }
        return snapshot(envelope)
    }

    /**
     * A snapshot without a checkpoint yields an empty list.
     */
    fun blobIds(snapshot: ReplicaSnapshotDocument): List<ReplicaBlobId> = blobIds(snapshot.checkpoint?.retainedEnvelope)

    fun blobIds(checkpoint: ReplicaCheckpointDocument): List<ReplicaBlobId> = blobIds(checkpoint.retainedEnvelope)

    fun blobIds(exchange: SyncExchangeDocument): List<ReplicaBlobId> = blobIds(exchange.retainedEnvelope)

    /**
     * Maps every referenced blob to the media type of its Photo object.
     */
    fun photoReferences(snapshot: ReplicaSnapshotDocument): Map<ReplicaBlobId, String> =
        photoReferences(snapshot.checkpoint?.retainedEnvelope).associate { it.blobId to it.mediaType }

    /**
     * Collects every blob reference in sorted order. Each reference must declare a supported
     * Photo media type, and all references to one blob must declare the same type.
     */
    fun photoReferences(value: JsonElement?): List<ReplicaPhotoReference> {
        // Keyed by blob id in a sorted map, so the output is ordered and repeated references to
        // one blob collapse into a single entry.
        val references = sortedMapOf<String, String>()

        fun visit(element: JsonElement) {
            when {
                element.isJsonObject -> {
                    val row = element.asJsonObject
                    // Any object at any depth with a blob_id key counts as a Photo reference. Its
                    // children are still visited afterwards, so nested references are checked as
                    // well.
                    row.get(BLOB_ID)?.let { raw ->
                        val id = requiredBlobId(raw).value
                        val mediaType = row.get(MEDIA_TYPE).textOrNull()
                        require(mediaType != null && mediaType in PHOTO_MEDIA) { "Invalid Photo reference." }
                        // put returns the previous type. The same type again passes, but blob b1
                        // seen first as image/png and then as image/jpeg throws.
                        require(references.put(id, mediaType) in setOf(null, mediaType)) { "Conflicting Photo media types." }
                    }
                    row.entrySet().forEach { (_, child) -> visit(child) }
                }

                // Primitives and JSON null are skipped.
                element.isJsonArray -> element.asJsonArray.forEach(::visit)
            }
        }

        value?.let(::visit)
        return references.map { (blob, mediaType) -> ReplicaPhotoReference(ReplicaBlobId(blob), mediaType) }
    }

    /**
     * Finds the Photo object with the given identity that carries a blob reference.
     */
    fun photo(value: JsonElement, photoId: String): SnapshotPhoto? {
        // The search is depth-first in document order, and the first match wins. The checks after
        // each child stop the walk as soon as a result is set.
        var result: SnapshotPhoto? = null

        fun visit(element: JsonElement) {
            if (result != null) return
            when {
                element.isJsonObject -> {
                    val row = element.asJsonObject
                    // Both a string id equal to photoId and a blob_id key are needed. An object
                    // with the right id but no blob_id is searched inside instead.
                    if (row.get(ID).textOrNull() == photoId && row.has(BLOB_ID)) {
                        result = InventoryReader.photo(row)
                    } else {
                        row.entrySet().forEach { (_, child) -> visit(child); if (result != null) return }
                    }
                }

                element.isJsonArray -> element.asJsonArray.forEach { child -> visit(child); if (result != null) return }
            }
        }

        visit(value)
        return result
    }

    /**
     * Evaluated always means Ready. Otherwise only the codes unknown_schema and unknown_operation
     * mean WaitingForUpdate, and every other code means WaitingForHistory.
     */
    fun progress(value: ReconciliationResult): ReplicaProgress = when (value.status) {
        ReconciliationStatus.Evaluated -> ReplicaProgress.Ready
        else -> when (value.code) {
            "unknown_schema", "unknown_operation" -> ReplicaProgress.WaitingForUpdate
            else -> ReplicaProgress.WaitingForHistory
        }
    }

    /**
     * This when is an expression over the enum, so adding a new retention reason will not compile
     * until it is mapped here.
     */
    fun pendingProgress(reason: ReplicaRetentionReason): ReplicaProgress = when (reason) {
        ReplicaRetentionReason.TransferPending,
        ReplicaRetentionReason.SequenceGap,
        -> ReplicaProgress.WaitingForHistory

        ReplicaRetentionReason.UnknownSchema,
        ReplicaRetentionReason.UnknownOperation,
        -> ReplicaProgress.WaitingForUpdate
    }

    /**
     * Uses the same code mapping as progress, and null or any unlisted code means
     * WaitingForHistory.
     */
    fun pendingProgress(value: String?): ReplicaProgress =
        when (value) {
            "unknown_schema", "unknown_operation" -> ReplicaProgress.WaitingForUpdate
            else -> ReplicaProgress.WaitingForHistory
        }

    /**
     * Lenient by design: a non-object gives a descriptor whose fields are all null but which keeps
     * its envelope. Identities refused by their constructors become null, and counters must be
     * decimal strings. The kind is not wrapped in runCatching, and a non-string requires element
     * throws.
     */
    fun operation(value: JsonElement): ReplicaOperationDescriptor {
        val row = value.objectOrNull()
        return ReplicaOperationDescriptor(
            id = row?.get(ID).textOrNull()?.let { runCatching { ReplicaOperationId(it) }.getOrNull() },
            version = row?.get(VERSION).integralOrNull(),
            inventoryId = row?.get(INVENTORY_ID).textOrNull()?.let { runCatching { ReplicaInventoryId(it) }.getOrNull() },
            kind = row?.get(KIND).textOrNull()?.let { ReplicaOperationKind(it) },
            replicaId = row?.get(REPLICA_ID).textOrNull()?.let { runCatching { ReplicaClientId(it) }.getOrNull() },
            sequence = row?.get(SEQUENCE).counterOrNull(),
            observedRevision = row?.get(OBSERVED_REVISION).counterOrNull(),
            logicalTime = row?.get(LOGICAL_TIME).counterOrNull(),
            requires = row?.get(REQUIRES)?.takeIf(JsonElement::isJsonArray)?.asJsonArray
                ?.map { ReplicaOperationId(it.strictText("Invalid required Intent identity")) },
            body = row?.get(BODY).objectOrNull()?.let(::operationBody),
            retainedEnvelope = value,
        )
    }

    /**
     * None of these constructors are wrapped in runCatching, so whatever they throw propagates to
     * the caller.
     */
    private fun operationBody(value: JsonObject): ReplicaOperationBody =
        ReplicaOperationBody(
            ownerId = value.get(OWNER_ID).textOrNull()?.let { ReplicaOwnerId(it) },
            personId = value.get(PERSON_ID).textOrNull()?.let { ReplicaPersonId(it) },
            operationId = value.get(OPERATION_ID).textOrNull()?.let { ReplicaOperationId(it) },
            retainedEnvelope = value,
        )

    /**
     * Strict throughout: intent must be a JSON string, blob_ids must be an array, and every
     * element must be a valid blob identity.
     */
    fun receipt(value: JsonObject): ReplicaReceiptDocument =
        ReplicaReceiptDocument(
            intent = value.get(INTENT).strictText("Receipt has no canonical Intent"),
            blobIds = requireNotNull(value.get(BLOB_IDS)?.takeIf(JsonElement::isJsonArray)?.asJsonArray) {
                "Receipt has no blob identity list"
            }.map { requiredBlobId(it) },
            retainedEnvelope = value,
        )

    /**
     * A snapshot that names an owner, for example {"tracking_owner_id":"o1"}, needs a checkpoint
     * basis whose owners object has the key "o1". Otherwise it throws.
     */
    private fun trackingOwner(snapshot: JsonObject, checkpoint: ReplicaCheckpointDocument?): ReplicaTrackingOwner {
        val value = snapshot.get(TRACKING_OWNER_ID)
        if (value == null) return ReplicaTrackingOwner.Omitted
        if (value.isJsonNull) return ReplicaTrackingOwner.Unlinked
        val ownerId = value.textOrNull()
            ?.let { runCatching { ReplicaOwnerId(it) }.getOrNull() }
            ?: throw IllegalArgumentException("Invalid tracking Owner identity")
        requireNotNull(checkpoint?.basis?.retainedEnvelope?.get(OWNERS).objectOrNull()) { "Snapshot has no Owner catalog" }
            .apply { require(has(ownerId.value)) { "Tracking Owner is missing from its original basis." } }
        return ReplicaTrackingOwner.Identified(ownerId)
    }

    private fun blobIds(value: JsonElement?): List<ReplicaBlobId> {
        // The sorted set removes duplicates, so the same blob referenced twice is listed once.
        val found = sortedSetOf<String>()

        fun visit(element: JsonElement?) {
            if (element == null) return
            when {
                element.isJsonObject -> {
                    val row = element.asJsonObject
                    // A blob_id whose value is not a valid string identity makes the whole walk
                    // throw, even when it is nested deep in the tree.
                    row.get(BLOB_ID)?.let { found.add(requiredBlobId(it).value) }
                    row.entrySet().forEach { (_, child) -> visit(child) }
                }

                element.isJsonArray -> element.asJsonArray.forEach(::visit)
            }
        }

        visit(value)
        return found.map { ReplicaBlobId(it) }
    }

    private fun requiredBlobId(value: JsonElement): ReplicaBlobId =
        value.textOrNull()?.let { runCatching { ReplicaBlobId(it) }.getOrNull() }
            ?: throw IllegalArgumentException("Invalid blob identity")

    private fun JsonElement?.objectOrNull(): JsonObject? = this?.takeIf(JsonElement::isJsonObject)?.asJsonObject
    /**
     * Only JSON string primitives count as text, so the number 5 gives null rather than "5".
     */
    private fun JsonElement?.textOrNull(): String? = this?.takeIf(JsonElement::isJsonPrimitive)?.asJsonPrimitive?.takeIf(JsonPrimitive::isString)?.asString
    private fun JsonElement?.strictText(message: String): String = textOrNull() ?: throw IllegalArgumentException(message)
    /**
     * Works on the number's text: 2 gives 2, while 2.0 and values beyond the Long range give null.
     */
    private fun JsonElement?.integralOrNull(): Long? = (this as? JsonPrimitive)?.takeIf(JsonPrimitive::isNumber)?.asString?.toLongOrNull()
    /**
     * Counters are unsigned decimal strings. A negative string or a JSON number gives null.
     */
    private fun JsonElement?.counterOrNull(): ULong? = textOrNull()?.toULongOrNull()

    /**
     * These are the JSON key names of the stored and exchanged documents. Renaming one changes the
     * format that existing envelopes are read with.
     */
    private const val FORMAT = "format"
    private const val ID = "id"
    private const val OPERATIONS = "operations"
    private const val INVENTORY_ID = "inventory_id"
    private const val REPLICA_ID = "replica_id"
    private const val VERSION = "version"
    private const val KIND = "kind"
    private const val SEQUENCE = "sequence"
    private const val OBSERVED_REVISION = "observed_revision"
    private const val LOGICAL_TIME = "logical_time"
    private const val REQUIRES = "requires"
    private const val BODY = "body"
    private const val BASIS = "basis"
    private const val REVISION = "revision"
    private const val CHECKPOINT = "checkpoint"
    private const val RECEIPTS = "receipts"
    private const val BLOB_IDS = "blob_ids"
    private const val BLOB_ID = "blob_id"
    private const val OWNERS = "owners"
    private const val DEFAULT_OWNER_ID = "default_owner_id"
    private const val REVISIONS = "revisions"
    private const val COMMITTED_DELETED = "committed_deleted"
    private const val OWNER_ID = "owner_id"
    private const val PERSON_ID = "person_id"
    private const val OPERATION_ID = "operation_id"
    private const val SCHEMA = "schema"
    private const val NAME = "name"
    private const val STATUS = "status"
    private const val CODE = "code"
    private const val TRACKING_OWNER_ID = "tracking_owner_id"
    private const val INTENT = "intent"
    private const val MEDIA_TYPE = "media_type"
}
