/*
 * Carries an owner change with its inventory scope and operation id. Only this module can build
 * one.
 */
package com.norsarix.app.data.repository

import com.norsarix.reconciliation.OperationId
import com.norsarix.reconciliation.OwnerChange

data class OwnerRequest<out Change : OwnerChange> internal constructor(
    internal val scope: InventoryScope,
    internal val actionId: OperationId,
    val change: Change,
)
