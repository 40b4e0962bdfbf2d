/*
 * Applies a catalog change to an Inventory under the store lock, either reusing the id of a
 * matching unreceipted draft or minting a new one. The first overload picks the action id, then
 * calls the second, which drafts the encoded change and submits it. JVM monitors are reentrant, so
 * the nested synchronized call on the same Store does not deadlock. At most one unreceipted draft
 * per Inventory may be pending.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.CatalogChange
import com.norsarix.reconciliation.CatalogChangeOutcome
import com.norsarix.reconciliation.CatalogRead
import com.norsarix.reconciliation.OperationId
import com.norsarix.reconciliation.Wire
import com.norsarix.reconciliation.encode
import com.norsarix.reconciliation.savedActionId

internal fun Store.applyCatalogChange(
    person: String,
    inventory: String,
    change: CatalogChange,
): CatalogChangeOutcome = synchronized(this) {
    authorize(person, inventory)
    // An unreceipted draft is a row in intent_draft with no matching intent_receipt for the same
    // inventory and id.
    val draftPayload = scalar(
        "SELECT d.payload FROM intent_draft d WHERE d.inventory_id=? AND NOT EXISTS (SELECT 1 FROM intent_receipt r WHERE r.inventory_id=d.inventory_id AND r.id=d.id)",
        inventory,
    )
    val drafted = draftPayload?.let(Wire::decode)?.asJsonObject
    // A pending draft is only resumed when it carries the same change.
    val actionId = if (drafted == null) {
        OperationId(Store.id())
    } else {
        // A draft whose saved action does not match this change blocks the call rather than being
        // overwritten.
        change.savedActionId(drafted)?.let(::OperationId) ?: throw EarlierActionPending()
    }
    applyCatalogChange(person, inventory, change, actionId)
}

internal fun Store.applyCatalogChange(
    person: String,
    inventory: String,
    change: CatalogChange,
    actionId: OperationId,
): CatalogChangeOutcome = synchronized(this) {
    authorize(person, inventory)
    // A known actionId is a retry of an existing operation, so the pending-draft check is skipped.
    if (this.operation(person, inventory, actionId.value) == null) {
        val pending = scalar(
            "SELECT count(*) FROM intent_draft d WHERE inventory_id=? AND NOT EXISTS (SELECT 1 FROM intent_receipt r WHERE r.inventory_id=d.inventory_id AND r.id=d.id)",
            inventory,
        )
        // The count is compared as text, so any result other than "0", null included, throws.
        if (pending != "0") throw EarlierActionPending()
    }
    val encoded = change.encode()
    val operation = draft(person, inventory, actionId.value, encoded.kind, encoded.body)
    // The outcome pairs the submit result with the action id and the requested change.
    CatalogRead.outcome(submit(person, inventory, operation), actionId, change)
}
