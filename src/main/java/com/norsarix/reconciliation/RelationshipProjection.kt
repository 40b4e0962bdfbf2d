/*
 * Describes one Item's relationships: the assembly it belongs to, its Parts and its goes-with
 * links. The init checks reject self-reference, repeated Parts or associations, and links whose
 * association does not include both the anchor and the other Item. Each link's label must equal
 * what relationshipLabel derives, so a link built with any other label fails construction.
 */
package com.norsarix.reconciliation

data class RelationshipProjection(
    val item: ItemReviewSummary,
    val assembly: ItemReviewSummary?,
    val parts: List<ItemReviewSummary>,
    val goesWith: List<RelationshipLink>,
) {
    init {
        require(assembly?.id != item.id) { "An Item cannot assemble itself" }
        require(parts.none { part -> part.id == item.id }) { "An Item cannot be its own Part" }
        require(parts.map { part -> part.id }.toSet().size == parts.size) {
            "Relationship projection repeats a Part"
        }
        require(goesWith.map { link -> link.associationId }.toSet().size == goesWith.size) {
            "Relationship projection repeats an association"
        }
        require(
            goesWith.all { link ->
                item.id in link.association.ends && link.other.id in link.association.ends
            },
        ) { "Relationship projection association endpoints disagree" }
        // The label is derived from the anchor's side, so the same association yields different
        // labels for its two ends.
        goesWith.forEach { link ->
            require(link.label == relationshipLabel(link.association.designation, item.id)) {
                "Association label disagrees with its role"
            }
        }
    }
}

fun relationshipLabel(designation: RelationshipDesignation, anchorId: String): String {
  // Example: an Accessory role whose itemId is the anchor gives "Accessory of", and the same role
  // seen from the other end gives "Accessories".
  val ownRole = designation.itemId == anchorId
  return when (designation.role) {
    null -> "Goes with"
    RelationshipRole.Accessory -> if (ownRole) "Accessory of" else "Accessories"
    RelationshipRole.Spare -> if (ownRole) "Spare for" else "Spares"
  }
}
