package com.norsarix.reconciliation

/** The role designation of an association. */
public data class AssociationRole(
    val kind: RelationshipRole,
    val itemId: ItemId,
)
