/*
 * Pairs an Item with an optional assembly Item for relationship review.
 */
package com.norsarix.reconciliation

data class RelationshipCandidate(val item: ItemReviewSummary, val assembly: ItemReviewSummary?)
