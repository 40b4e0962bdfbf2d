package com.norsarix.reconciliation

/** Body for one operation cancellation. */
internal data class CancelActionBody(val operationId: OperationId)
