/*
 * Lists the problem kinds the Owners screen can report. Most are single objects; SavedAction alone
 * carries data, a CatalogChangeProblem, so that the message shown can say why a stored action
 * cannot take effect.
 */
package com.norsarix.app.ui.owners

import com.norsarix.reconciliation.CatalogChangeProblem

/** Problems the Owners screen can show to the user. */
sealed interface OwnerProblem {
    data object DeleteNotConfirmed : OwnerProblem
    data object AddNotConfirmed : OwnerProblem
    data object AddRecoveryUnavailable : OwnerProblem
    data object RenameNotConfirmed : OwnerProblem
    data object ActionRecoveryUnavailable : OwnerProblem
    data object RenameRecoveryUnavailable : OwnerProblem
    data object DefaultNotConfirmed : OwnerProblem
    /**
     * ownerProblem builds this from a CatalogActionUnavailable.NeedsReview error, copying its
     * problem field.
     */
    data class SavedAction(val problem: CatalogChangeProblem) : OwnerProblem
    data object ActionWithdrawn : OwnerProblem
    data object EarlierActionPending : OwnerProblem
    data object SignInRequired : OwnerProblem
    data object PersonDeleted : OwnerProblem
    data object CloudAccessEnded : OwnerProblem
    data object LoadFailed : OwnerProblem
}
