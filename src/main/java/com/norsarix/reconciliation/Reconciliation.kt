/*
 * Evaluates a reconciliation request against its retained inventory basis and returns a result. A
 * first phase decodes the request, builds the journal, reads the inventory and checks causality,
 * item births, cancel targets and delete targets, then erases every deleted item up front. A
 * second phase walks the journal order and gives each operation an outcome, applying ordinary
 * intents to a copy of the state. An Invalid caught by either outer catch yields Malformed, while
 * an unsupported schema or a journal hold yields Pending.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import java.util.Collections

object Reconciliation {
	/**
	 * supportsSchema compares these values as JSON primitives, so the number 2 matches but the
	 * string "2" does not.
	 */
	val supportedSchemas: Set<Int> = setOf(2)
	val supportedKinds: Set<SupportedOperationKind> = Collections.unmodifiableSet(SupportedOperationKind.entries.toCollection(linkedSetOf()))

	fun supportsSchema(value: JsonElement): Boolean = supportedSchemas.any { value == JsonPrimitive(it) }

	fun evaluate(request: JsonElement): ReconciliationResult {
		// Default result with the request's candidate state and a copy of the request; each return
		// copies it and changes the fields it needs.
		val base = ReconciliationResult(ReconciliationStatus.Evaluated, "candidate_only", ReconciliationRequestCodec.candidateState(request), emptyMap(), emptyList(), emptyList(), request.deepCopy(), emptyList())
		val cancelled = linkedSetOf<OperationId>()
		val outcomes = linkedMapOf<OperationId, ExecutionOutcome>()
		var state: Inventory
		val journal: Journal
		val basisDeleted: Set<ItemId>
		val deleted: MutableSet<ItemId>
		try {
			val admitted = ReconciliationRequestCodec.decode(request)
				// An unsupported request format or basis schema stops before any validation,
				// returning Pending rather than Malformed.
				if (admitted.format == ReconciliationRequestFormat.Unsupported) return base.copy(status = ReconciliationStatus.Pending, code = "unknown_schema")
			val basis = admitted.basis.required()
				if (basis.schema == ReconciliationInventorySchema.Unsupported) return base.copy(status = ReconciliationStatus.Pending, code = "unknown_schema")
			journal = Journal(admitted, basis)
			journal.hold?.let { return base.copy(status = ReconciliationStatus.Pending, code = it) }
			state = readInventory(basis.retainedEnvelope)
			journal.validateCausality()
			val itemBirths = linkedMapOf<ItemId, OperationId>()
			// Each recorded item id may be created by at most one operation; a second creation of
			// the same id fails with item_identity_reused.
			journal.order.forEach { operation ->
				val creation = operation.intent as? Intent.Creation ?: return@forEach
				val birth = creation.item.recordedId.get()
				requireWire(itemBirths.put(birth, operation.id) == null, "item_identity_reused")
			}
			Relationships.reserveBirths(state, journal.order)
			Setups.reserveBirths(state, journal.order)
			// An operation may cancel only a non-terminal action among its ancestors; the
			// cancelled target is later Withdrawn instead of run.
			journal.order.forEach { operation ->
				val action = operation.intent as? Intent.CancelAction ?: return@forEach
				val targetId = action.operationId
				requireWire(targetId in journal.ancestors.getValue(operation.id), "cancel_target_not_observed")
				requireWire(!journal.records.getValue(targetId).terminal, "terminal_action_not_cancellable")
				cancelled += targetId
			}
			// basisDeleted stays a snapshot of the basis, while deleted also gains every
			// DeleteItem target.
			basisDeleted = state.catalog.deleted.toSet()
			deleted = basisDeleted.toMutableSet()
			journal.order.forEach { operation ->
				val intent = operation.intent as? Intent.DeleteItem ?: return@forEach
				intent.targets.forEach { target ->
					val live = target in state.items
					// A delete target must be live, already deleted in the basis, or created by an
					// ancestor of the deleting operation.
					requireWire(live || target in basisDeleted || itemBirths[target] in journal.ancestors.getValue(operation.id), "delete_target_not_observed")
					deleted += target
				}
			}
			requireWire(deleted.containsAll(admitted.committedDeleted.required()), "missing_terminal_evidence")
			state.erase(deleted)
			state.validate()
		} catch (invalid: Invalid) {
			return base.copy(status = ReconciliationStatus.Malformed, code = invalid.code)
		}

		// True when the target was deleted in the basis or by a deletion this operation observed.
		fun observedDeleted(operation: Operation, target: ItemId?): Boolean =
			target in basisDeleted || journal.ancestors.getValue(operation.id).any { journal.records.getValue(it).intent.let { prior -> prior is Intent.DeleteItem && target in prior.targets } }

		try {
			journal.order.forEach { operation ->
				val intent = checkNotNull(operation.intent)
				// Delete and cancel intents get fixed outcomes because their effects were taken in
				// the first phase.
				outcomes[operation.id] = when {
					intent is Intent.DeleteItem -> ExecutionOutcome.Deleted
					intent is Intent.CancelAction -> ExecutionOutcome.CancelledAction
					operation.id in cancelled -> ExecutionOutcome.Withdrawn
					else -> {
						// Changes go to a copy that replaces state only on success, so a failed
						// check or apply keeps the previous state and records Ineffective with its
						// code.
						val candidate = state.copy()
						try {
							requireWire(operation.requires.all { outcomes.getValue(it).satisfiesRequirement }, "required_effect_missing")
							if (intent is Intent.Creation) {
								val destination = intent.item.fileIn.get() as? Filing.InItem
								requireWire(!observedDeleted(operation, destination?.itemId), "destination_deleted")
								val endpoints = when (intent) {
									is Intent.CreateItem -> listOfNotNull(intent.item.partOf)
									is Intent.CreateAssociated -> {
										val recordedId = intent.item.recordedId.get()
										// The new item's own id is removed, so only the other side
										// of the association is checked for deletion.
										listOf(intent.association.first, intent.association.second).filter { it != recordedId }
									}
								}
								requireWire(endpoints.none { observedDeleted(operation, it) }, "relationship_target_deleted")
							}
								candidate.apply(intent, deleted)
							state = candidate
							ExecutionOutcome.Applied
						} catch (invalid: Invalid) {
							ExecutionOutcome.Ineffective(invalid.code)
						}
					}
				}
			}
		} catch (invalid: Invalid) {
			return base.copy(status = ReconciliationStatus.Malformed, code = invalid.code)
		}

		return base.copy(
			state = state.toWire(journal.inventoryId.value),
			outcomes = outcomes.mapValues { it.value.toResult() },
			order = journal.order.map(Operation::id),
			decidedIds = outcomes.keys.sorted(),
			deletedIds = state.catalog.deleted.map { ReconciledItemId(it.value) },
		)
	}
}
