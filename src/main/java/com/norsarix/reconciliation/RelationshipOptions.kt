/*
 * Holds an anchor Item and the Items it may be related to; construction fails if the anchor
 * appears among the candidates or any candidate Item repeats.
 */
package com.norsarix.reconciliation

data class RelationshipOptions(
    val item: ItemReviewSummary,
    val candidates: List<RelationshipCandidate>,
) {
    init {
        require(candidates.none { candidate -> candidate.item.id == item.id }) {
            "Relationship options contain the anchor Item"
        }
        require(candidates.map { candidate -> candidate.item.id }.toSet().size == candidates.size) {
            "Relationship choices repeat an Item"
        }
    }

    /**
     * True only for an id among the candidates, so the anchor's own id is never accepted.
     */
    fun accepts(itemId: String): Boolean = candidates.any { candidate -> candidate.item.id == itemId }
}
