package com.norsarix.reconciliation

/**
 * Labels are worded from the anchor's side: singular when the anchor is the item holding the role,
 * plural otherwise.
 */
fun relationshipLabel(designation: RelationshipDesignation, anchorId: String): String {
  val ownRole = designation.itemId == anchorId
  return when (designation.role) {
    null -> "Goes with"
    RelationshipRole.Accessory -> if (ownRole) "Accessory of" else "Accessories"
    RelationshipRole.Spare -> if (ownRole) "Spare for" else "Spares"
  }
}
