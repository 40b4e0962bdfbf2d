package com.norsarix.reconciliation

/**
 * Carries a new item, the association id, and the association record that goes with that item.
 */
@Suppress("PrivacyPlain")
internal data class CreateAssociatedBody(
    val item: Item,
    val associationId: AssociationId,
    val association: Association,
)
