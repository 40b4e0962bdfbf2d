/*
 * Holds the add-owner dialog's open flag, typed draft, submitted create-owner request and
 * recovery-blocked flag.
 */
package com.norsarix.app.ui.owners

import com.norsarix.app.data.repository.OwnerRequest
import com.norsarix.reconciliation.CatalogChange

data class AddOwnerState(
    val isOpen: Boolean = false,
    val draft: String = "",
    val submitted: OwnerRequest<CatalogChange.CreateOwner>? = null,
    val recoveryBlocked: Boolean = false,
)
