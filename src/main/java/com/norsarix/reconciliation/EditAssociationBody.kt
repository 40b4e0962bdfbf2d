package com.norsarix.reconciliation

private data class EditAssociationBody(
    val associationId: AssociationId,
    val expected: Association,
    val role: FieldRead<AssociationRole>
)
