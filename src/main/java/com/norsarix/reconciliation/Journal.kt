/*
 * Decodes a reconciliation request into operations and rejects conflicting reuse of an operation
 * id or of a replica/sequence slot. It then links each operation to its direct dependencies and
 * checks the revision views. Finally it sorts the operations by logical time and then by id.
 * validateCausality is meant to run after construction, and it fills ancestors by walking that
 * order. A recorded hold skips validateCausality instead of failing.
 */
package com.norsarix.reconciliation

internal class Journal(request: ReconciliationRequestDocument, basis: ReconciliationBasisDocument) {
    /**
     * An identical resubmission of an id overwrites its earlier entry.
     */
    val records = sortedMapOf<OperationId, Operation>()
    /**
     * This stays empty until validateCausality fills it.
     */
    val ancestors = mutableMapOf<OperationId, Set<OperationId>>()
    val inventoryId = basis.inventoryId.required()
    /**
     * This keeps the last reason set; later conditions overwrite earlier ones.
     */
    var hold: String? = null
        private set
    private val direct: Map<OperationId, MutableSet<OperationId>>
    val order: List<Operation>
    init {
        val views = request.revisions.required()
        val slots = mutableMapOf<Pair<ReplicaId, ULong>, OperationId>()
        // Operations are processed in the byte order of their canonical encoding.
        for ((_, raw) in request.operations.required().map { Wire.canonical(it) to it }.sortedWith { left, right -> compareBytes(left.first, right.first) }) {
            val envelope = OperationEnvelopeCodec.decode(raw, inventoryId, views)
            // A repeated id passes only when its canonical bytes match the stored operation.
            records[envelope.id]?.let { requireWire(Wire.canonical(it.raw).contentEquals(Wire.canonical(raw)), "operation_id_reused") }
            // put returns the id already in the slot, so a different id there fails the check.
            slots.put(envelope.replicaId to envelope.sequence, envelope.id)?.let { requireWire(it == envelope.id, "replica_sequence_reused") }
            // An unknown version or kind still records the operation, with a null body.
            val body = if (envelope.version == 1L && envelope.kind != null) OperationBodyCodec.decode(envelope.kind, envelope.body, envelope.requires) else { hold = "unknown_operation"; null }
            records[envelope.id] = Operation(envelope.id, envelope.replicaId, envelope.sequence, envelope.observedRevision, envelope.logicalTime, body, envelope.requires, envelope.retainedEnvelope)
        }
        // Every operation starts with an empty set, so the getValue calls below always find an
        // entry.
        direct = records.keys.associateWith { mutableSetOf<OperationId>() }
        // Each operation directly depends on its predecessor from the same replica and on the revision it observed.
        for (chain in records.values.groupBy { it.replica }.values.map { chain -> chain.sortedBy { it.sequence } }) for ((index, operation) in chain.withIndex()) {
            val parent = chain.getOrNull(index - 1)
            // Sequences must run 1, 2, 3 for each replica. For example, sequences 1 and 3 give
            // index 1, which expects 2, so the journal holds with "sequence_gap" instead of
            // failing.
            if (operation.sequence != (index + 1).toULong()) hold = "sequence_gap"
            if (parent != null) { requireWire(parent.observed <= operation.observed, "observed_revision_decreased"); direct.getValue(operation.id).add(parent.id) }
            direct.getValue(operation.id).addAll(views.getOrElse(operation.observed) { emptySet() })
        }
        var previous = emptySet<OperationId>()
        // Each view must contain the previous one and name only known operations. Its members must
        // have observed an earlier revision, and the view must be closed under direct
        // dependencies.
        for ((revision, members) in views) { requireWire(members.containsAll(previous) && records.keys.containsAll(members), "revision_view"); requireWire(members.all { records.getValue(it).observed < revision }, "revision_observes_itself"); requireWire(members.all { members.containsAll(direct.getValue(it)) }, "revision_not_causally_closed"); previous = members }
        order = records.values.sortedWith(compareBy<Operation> { it.time }.thenBy { it.id })
    }
    fun validateCausality() {
        if (hold != null) return
        for (operation in order) {
            val parents = direct.getValue(operation.id)
            // A parent must have a strictly smaller time, so it comes earlier in order and its
            // ancestors entry already exists.
            requireWire(operation.time > 0u && parents.all { records.getValue(it).time < operation.time }, "causal_clock")
            val closure = parents + parents.flatMap { ancestors.getValue(it) }
            // requires may not repeat an id, and each id in it must be a transitive ancestor.
            requireWire(operation.requires.size == operation.requires.toSet().size && closure.containsAll(operation.requires), "requires_not_observed")
            ancestors[operation.id] = closure
        }
    }
}
