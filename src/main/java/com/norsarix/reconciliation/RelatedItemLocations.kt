/*
 * Destinations offered for a related Item, with unique ids and an optional suggestion that must be
 * one of them.
 */
package com.norsarix.reconciliation

data class RelatedItemLocations(
    val destinations: List<LocationReviewSummary>,
    val suggested: LocationReviewSummary?,
) {
    init {
        require(destinations.map { it.id }.toSet().size == destinations.size) { "Related-Item locations repeat a destination" }
        require(suggested == null || suggested in destinations) { "Suggested related-Item location is unavailable" }
    }

    fun accepts(itemId: String?): Boolean = destinations.any { it.id == itemId }
    /**
     * single throws when no destination has this id, so check accepts first.
     */
    fun destination(itemId: String?): LocationReviewSummary = destinations.single { it.id == itemId }
}
