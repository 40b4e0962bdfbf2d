package com.norsarix.reconciliation

/**
 * Internal to this module, built by OperationBodyCodec.
 */
internal data class OwnerBody(
    val ownerId: OwnerId
)
