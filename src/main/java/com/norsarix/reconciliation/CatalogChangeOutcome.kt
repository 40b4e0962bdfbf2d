/*
 * Three possible results of a catalog change: applied, withdrawn, or held for review with a
 * specific problem.
 */
package com.norsarix.reconciliation

sealed interface CatalogChangeOutcome {
    data object Applied : CatalogChangeOutcome

    data object Withdrawn : CatalogChangeOutcome

    data class NeedsReview(val problem: CatalogChangeProblem) : CatalogChangeOutcome
}
