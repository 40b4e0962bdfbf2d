package com.norsarix.reconciliation

/**
 * Pairs the target id with a full expected Association; data class equality compares both.
 */
private data class UnlinkAssociationBody(val associationId: AssociationId, val expected: Association)
