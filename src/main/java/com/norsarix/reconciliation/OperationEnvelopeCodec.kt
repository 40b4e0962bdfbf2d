/*
 * Turns a JSON operation envelope into typed records. decode checks an incoming envelope against
 * an expected inventory and the known revisions, while saved reads a stored envelope with far
 * fewer checks. Both start in document, which checks the field set and gathers the ten raw fields,
 * plus the whole input, into an OperationEnvelopeDocument. decode runs its checks in the order
 * written.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

internal object OperationEnvelopeCodec {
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

    /**
     * Only the keys of revisionViews are read here, as the set of known revisions; the operation
     * sets are ignored.
     */
    fun decode(
        value: JsonElement,
        expectedInventoryId: InventoryId,
        revisionViews: Map<ULong, Set<OperationId>>
    ): OperationEnvelope {
        val envelope = document(value)
        val operationId = OperationId(envelope.id.id())
        val inventoryId = InventoryId(envelope.inventoryId.id())
        // The parsed inventory id must equal expectedInventoryId; this check runs before the
        // replica, time and requires fields are parsed.
        requireWire(inventoryId == expectedInventoryId, "inventory_scope")
        val replicaId = ReplicaId(envelope.replicaId.id())
        val logicalTime = envelope.logicalTime.counter()
        // The shape is tested before arr() is called, so a non-array gets the "requires_shape"
        // tag. An empty array gives an empty list, and duplicates stay as sent.
        requireWire(envelope.requires.isJsonArray, "requires_shape")
        val requires = envelope.requires
            .arr()
            .map { OperationId(it.id()) }
        val sequence = envelope.sequence.counter()
        // Sequence 0 is refused; 1 is the lowest value accepted.
        requireWire(sequence > 0UL, "sequence_zero")
        val observedRevision = envelope.observedRevision.counter()
        // A non-zero observed revision must refer to a revision that is already known.
        requireWire(observedRevision == 0UL || revisionViews.containsKey(observedRevision), "future_revision")
        // This check must come before the asString and asLong reads below, because it confirms
        // kind is a string, body is an object and version is a JSON number.
        requireWire(
            envelope.kind.stringOrNull() != null &&
                envelope.body.isJsonObject &&
                envelope.version.isJsonPrimitive &&
                envelope.version.asJsonPrimitive.isNumber,
            "envelope_type"
        )
        // The whole input goes on as retainedEnvelope, so callers keep the wire form alongside the
        // typed fields.
        return OperationEnvelope(
            version = envelope.version.asLong,
            id = operationId,
            inventoryId = inventoryId,
            replicaId = replicaId,
            sequence = sequence,
            observedRevision = observedRevision,
            logicalTime = logicalTime,
            requires = requires,
            kind = SupportedOperationKind.fromWire(envelope.kind.asString),
            body = envelope.body,
            retainedEnvelope = envelope.retainedEnvelope
        )
    }

    /**
     * Applies only document's field check plus id, kind, body and requires parsing; version,
     * replica, sequence, revision and time fields are not read.
     */
    fun saved(value: JsonElement): SavedOperation = document(value).let { envelope ->
        SavedOperation(
            id = OperationId(envelope.id.id()),
            kind = SupportedOperationKind.fromWire(envelope.kind.text()),
            body = envelope.body.obj(),
            requires = envelope.requires.arr().map { OperationId(it.id()) }
        )
    }

    /**
     * Both decode and saved call this first.
     */
    private fun document(value: JsonElement): OperationEnvelopeDocument {
        value.exact(
            VERSION,
            ID,
            INVENTORY_ID,
            REPLICA_ID,
            SEQUENCE,
            OBSERVED_REVISION,
            LOGICAL_TIME,
            REQUIRES,
            KIND,
            BODY,
            code = "envelope_fields"
        )
        return OperationEnvelopeDocument(
            version = value.get(VERSION),
            id = value.get(ID),
            inventoryId = value.get(INVENTORY_ID),
            replicaId = value.get(REPLICA_ID),
            sequence = value.get(SEQUENCE),
            observedRevision = value.get(OBSERVED_REVISION),
            logicalTime = value.get(LOGICAL_TIME),
            requires = value.get(REQUIRES),
            kind = value.get(KIND),
            body = value.get(BODY),
            retainedEnvelope = value
        )
    }
}
