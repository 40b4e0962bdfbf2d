/*
 * Saved form of the rename dialog: whether it is open, the target owner, the draft, any submitted
 * request, and a recovery flag.
 */
package com.norsarix.app.ui.owners

import com.norsarix.app.data.repository.OwnerRequest
import com.norsarix.reconciliation.CatalogChange
import com.norsarix.reconciliation.OwnerId

data class RenameOwnerState(
    val isOpen: Boolean = false,
    val ownerId: OwnerId? = null,
    val draft: String = "",
    val submitted: OwnerRequest<CatalogChange.RenameOwner>? = null,
    val recoveryBlocked: Boolean = false,
)
