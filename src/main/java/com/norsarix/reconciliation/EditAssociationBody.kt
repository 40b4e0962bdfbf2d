/*
 * Bundles an association id, an expected Association and a role FieldRead.
 */
package com.norsarix.reconciliation

internal data class EditAssociationBody(
    val associationId: AssociationId,
    val expected: Association,
    val role: FieldRead<AssociationRole?>
)
