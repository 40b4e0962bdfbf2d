/*
 * Exception that carries the inventory catalog problem that broke a rule.
 */
package com.norsarix.app.data.repository

class CatalogRuleFailure(
    val problem: InventoryCatalogProblem,
) : IllegalStateException()
