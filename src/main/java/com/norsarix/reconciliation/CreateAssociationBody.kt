package com.norsarix.reconciliation

/**
 * Carries the association id and the association record.
 */
@Suppress("PrivacyPlain")
internal data class CreateAssociationBody(
    val associationId: AssociationId,
    val association: Association,
)
