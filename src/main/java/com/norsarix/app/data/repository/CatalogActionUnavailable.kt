/*
 * Exceptions for catalog actions that cannot go ahead, either because a problem needs review or
 * because the action was withdrawn.
 */
package com.norsarix.app.data.repository

import com.norsarix.reconciliation.CatalogChangeProblem

sealed class CatalogActionUnavailable : IllegalStateException() {
    class NeedsReview(val problem: CatalogChangeProblem) : CatalogActionUnavailable()
    data object Withdrawn : CatalogActionUnavailable()
}
