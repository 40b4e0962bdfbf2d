package com.norsarix.reconciliation

/**
 * Private to this file, with a private constructor as well.
 */
private data class OwnerBody private constructor(
    val ownerId: OwnerId
)
