@file:JvmName("InventoryCatalogProblemKt")

package com.norsarix.app.data.repository

import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.SignInRequired
import com.norsarix.storage.CloudAccessEnded
import com.norsarix.storage.EarlierActionPending

/**
 * Throws CatalogRuleFailure carrying problem when condition is false, and returns normally
 * otherwise. Because catalogProblem checks CatalogRuleFailure first, that problem survives
 * classification instead of being replaced by the fallback.
 */
fun requireCatalog(
    condition: Boolean,
    problem: InventoryCatalogProblem,
) {
    if (!condition) throw CatalogRuleFailure(problem)
}

/**
 * Classifies an exception that escaped a store or identity call into the
 * catalog problem the adapter should render. A problem carried by
 * [CatalogRuleFailure] wins; otherwise known storage and identity failures
 * map to their own values, and [fallback] stands for everything else.
 */
fun catalogProblem(
    error: Exception,
    fallback: InventoryCatalogProblem,
): InventoryCatalogProblem = when (error) {
    is CatalogRuleFailure -> error.problem
    is SignInRequired -> InventoryCatalogProblem.SignInRequired
    is PersonDeleted -> InventoryCatalogProblem.PersonDeleted
    is CloudAccessEnded -> InventoryCatalogProblem.CloudAccessEnded
    is EarlierActionPending -> InventoryCatalogProblem.EarlierActionPending
    else -> fallback
}
