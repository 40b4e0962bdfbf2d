/*
 * Pairs an owner request with its change kind, make-default or delete, so a when over this sealed
 * interface covers both cases.
 */
package com.norsarix.app.ui.owners

import com.norsarix.app.data.repository.OwnerRequest
import com.norsarix.reconciliation.CatalogChange

sealed interface UnconfirmedOwnerAction {
    val request: OwnerRequest<*>

    data class MakeDefault(override val request: OwnerRequest<CatalogChange.DefaultOwner>) : UnconfirmedOwnerAction

    data class Delete(override val request: OwnerRequest<CatalogChange.DeleteOwner>) : UnconfirmedOwnerAction
}
