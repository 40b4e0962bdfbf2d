/*
 * Sealed CatalogChange subtype; every implementation exposes the affected ownerId.
 */
package com.norsarix.reconciliation

sealed interface OwnerChange : CatalogChange {
    val ownerId: OwnerId
}
