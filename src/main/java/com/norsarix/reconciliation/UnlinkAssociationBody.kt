/*
 * Pairs the id of the association to unlink with the Association value expected for it.
 */
package com.norsarix.reconciliation

internal data class UnlinkAssociationBody(val associationId: AssociationId, val expected: Association)
