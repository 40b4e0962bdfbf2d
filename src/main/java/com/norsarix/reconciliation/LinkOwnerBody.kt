/*
 * Pairs an owner id with a person id, visible only within this module.
 */
package com.norsarix.reconciliation

internal data class LinkOwnerBody(
    val ownerId: OwnerId,
    val personId: PersonId,
)
