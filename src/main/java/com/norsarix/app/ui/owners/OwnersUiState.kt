/*
 * Holds everything the owners screen renders: the loaded list, load and toast problems, the add
 * and rename drafts, requests submitted but not yet confirmed, and one flag per form for a saved
 * request that could not be recovered. Any set flag becomes a single recovery problem that blocks
 * owner changes.
 */
package com.norsarix.app.ui.owners

import com.norsarix.app.data.model.Owner
import com.norsarix.app.data.repository.OwnerRequest
import com.norsarix.reconciliation.CatalogChange
import com.norsarix.reconciliation.OwnerId

data class OwnersUiState(
    val owners: List<Owner> = emptyList(),
    val loading: Boolean = false,
    val error: OwnerProblem? = null,
    val toast: OwnerProblem? = null,
    val addDraft: String = "",
    val showAdd: Boolean = false,
    val submittedAdd: OwnerRequest<CatalogChange.CreateOwner>? = null,
    val addRecoveryBlocked: Boolean = false,
    val renameId: OwnerId? = null,
    val renameDraft: String = "",
    val submittedRename: OwnerRequest<CatalogChange.RenameOwner>? = null,
    val renameRecoveryBlocked: Boolean = false,
    val unconfirmedAction: UnconfirmedOwnerAction? = null,
    val actionRecoveryBlocked: Boolean = false,
    val dialogError: OwnerProblem? = null,
    val isSaving: Boolean = false,
) {
    /**
     * Add is checked before rename, and rename before action, so when several flags are set only
     * the first is reported.
     */
    val recoveryProblem: OwnerProblem?
        get() = when {
            addRecoveryBlocked -> OwnerProblem.AddRecoveryUnavailable
            renameRecoveryBlocked -> OwnerProblem.RenameRecoveryUnavailable
            actionRecoveryBlocked -> OwnerProblem.ActionRecoveryUnavailable
            else -> null
        }

    val ownerChangesBlocked: Boolean get() = recoveryProblem != null
}
