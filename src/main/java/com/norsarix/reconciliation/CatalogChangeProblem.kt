/*
 * Reasons a catalog change is held for review instead of being applied.
 */
package com.norsarix.reconciliation

enum class CatalogChangeProblem {
    OnlyOwner,
    DefaultOwner,
    OwnerInUse,
    OwnerMissing,
    NeedsReview,
}
