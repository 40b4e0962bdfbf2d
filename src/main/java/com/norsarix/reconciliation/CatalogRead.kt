/*
 * Reads owner profiles from either a snapshot or a raw state object, and turns a reconciliation
 * result for one catalog action into a CatalogChangeOutcome. The outcome path requires an
 * evaluated result, accepts only the expected success codes, and for an owner_in_use rejection
 * re-reads the evaluated state to pick a more specific problem.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject

object CatalogRead {
    fun owners(snapshot: InventorySnapshot): List<OwnerProfile> =
        snapshot.owners.values.map {
            // The default flag comes from the snapshot owner itself, while the state overload
            // derives it by comparing each id with catalog.defaultOwner.
            OwnerProfile(OwnerId(it.id), it.name, it.personId?.let(::PersonId), it.isDefault)
        }

    fun owners(state: JsonObject): List<OwnerProfile> {
        val catalog = readInventory(state).catalog
        return catalog.owners.entries.map { (id, owner) ->
            OwnerProfile(id, owner.name, owner.personId, id == catalog.defaultOwner)
        }
    }

    fun outcome(
        result: ReconciliationResult,
        actionId: OperationId,
        change: CatalogChange,
    ): CatalogChangeOutcome {
        check(result.status == ReconciliationStatus.Evaluated) { "Catalog action was not evaluated" }
        val outcome = result.outcome(actionId)
        return when (outcome.status) {
            ReconciliationOutcomeStatus.Effective -> {
                // Any other code under Effective is an error, not a silent success.
                check(outcome.code == "applied") { "Invalid catalog action result" }
                CatalogChangeOutcome.Applied
            }
            ReconciliationOutcomeStatus.Cancelled -> {
                check(outcome.code == "withdrawn") { "Invalid catalog action result" }
                CatalogChangeOutcome.Withdrawn
            }
            ReconciliationOutcomeStatus.Ineffective ->
                CatalogChangeOutcome.NeedsReview(
                    when (outcome.code) {
                        "owner_missing" -> CatalogChangeProblem.OwnerMissing
                        "owner_in_use" -> {
                            // The order of checks decides the problem: a change that is not a
                            // DeleteOwner or an owner absent from the state gives NeedsReview, and
                            // OnlyOwner wins over DefaultOwner, so deleting a sole owner that is
                            // also the default reports OnlyOwner.
                            val state = readInventory(result.evaluatedState())
                            val owner = (change as? CatalogChange.DeleteOwner)?.ownerId
                            if (owner == null) {
                                CatalogChangeProblem.NeedsReview
                            } else {
                                when {
                                    !state.catalog.owners.containsKey(owner) -> CatalogChangeProblem.NeedsReview
                                    state.catalog.owners.size == 1 -> CatalogChangeProblem.OnlyOwner
                                    state.catalog.defaultOwner == owner -> CatalogChangeProblem.DefaultOwner
                                    // An owner still named on any item reports OwnerInUse; if none
                                    // of the checks apply, the result falls back to NeedsReview.
                                    state.items.values.any { it.ownerId == owner } -> CatalogChangeProblem.OwnerInUse
                                    else -> CatalogChangeProblem.NeedsReview
                                }
                            }
                        }
                        else -> CatalogChangeProblem.NeedsReview
                    },
                )
            // A terminal outcome throws instead of mapping to a problem.
            ReconciliationOutcomeStatus.Terminal -> error("Catalog action has an invalid terminal result")
        }
    }
}
