/*
 * Turns exceptions from Owner actions into OwnerProblem values and gives each problem its text for
 * the user. ownerProblem maps the known failure types to their variants and returns the caller's
 * fallback for anything else. displayMessage then picks a string for the result, and SavedAction
 * branches again on its CatalogChangeProblem. hasRecordedResult flags the two variants that come
 * from CatalogActionUnavailable errors.
 */
@file:JvmName("OwnerProblemKt")

package com.norsarix.app.ui.owners

import com.norsarix.app.data.repository.CatalogActionUnavailable
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.SignInRequired
import com.norsarix.reconciliation.CatalogChangeProblem
import com.norsarix.storage.CloudAccessEnded
import com.norsarix.storage.EarlierActionPending

/**
 * The first matching branch wins. The fallback lets each caller choose the generic problem for its
 * own action; for example, an unrecognised error passed with AddNotConfirmed comes back as
 * AddNotConfirmed.
 */
fun ownerProblem(error: Exception, fallback: OwnerProblem): OwnerProblem = when (error) {
    is CatalogActionUnavailable.NeedsReview -> OwnerProblem.SavedAction(error.problem)
    is CatalogActionUnavailable.Withdrawn -> OwnerProblem.ActionWithdrawn
    is EarlierActionPending -> OwnerProblem.EarlierActionPending
    is SignInRequired -> OwnerProblem.SignInRequired
    is PersonDeleted -> OwnerProblem.PersonDeleted
    is CloudAccessEnded -> OwnerProblem.CloudAccessEnded
    else -> fallback
}

/**
 * True for SavedAction with any CatalogChangeProblem and for ActionWithdrawn; every other variant,
 * including EarlierActionPending, gives false.
 */
val OwnerProblem.hasRecordedResult: Boolean
    get() = this is OwnerProblem.SavedAction || this == OwnerProblem.ActionWithdrawn

/**
 * The when has no else branch and covers the sealed interface fully, so a new variant without a
 * message will not compile.
 */
val OwnerProblem.displayMessage: String
    get() = when (this) {
        OwnerProblem.LoadFailed -> "Couldn't load Owners. Try again."
        OwnerProblem.AddNotConfirmed -> "Couldn't confirm the Owner was added. Retry Save to finish the same request."
        OwnerProblem.AddRecoveryUnavailable -> "Couldn't restore the saved Add Owner request. Check the Owner list and refresh Inventories before adding another Owner."
        OwnerProblem.RenameNotConfirmed -> "Couldn't confirm the Owner was renamed. Retry Save to finish the same request."
        OwnerProblem.RenameRecoveryUnavailable -> "Couldn't restore the saved Rename Owner request. Check the Owner list and refresh Inventories before renaming another Owner."
        OwnerProblem.ActionRecoveryUnavailable -> "Couldn't restore the saved Owner change. Go back, refresh Inventories, and reopen Owners before making another change."
        OwnerProblem.DefaultNotConfirmed -> "Couldn't confirm the default Owner changed. Check the list before trying again."
        OwnerProblem.DeleteNotConfirmed -> "Couldn't confirm the Owner was deleted. Check the list before trying again."
        is OwnerProblem.SavedAction -> when (problem) {
            CatalogChangeProblem.OnlyOwner ->
                "This is the only Owner. The saved deletion needs review in Sync activity."
            CatalogChangeProblem.DefaultOwner ->
                "This Owner is the default. The saved deletion needs review in Sync activity."
            CatalogChangeProblem.OwnerInUse ->
                "Items still belong to this Owner. The saved deletion needs review in Sync activity."
            CatalogChangeProblem.OwnerMissing ->
                "This Owner is no longer available. The saved action needs review in Sync activity."
            CatalogChangeProblem.NeedsReview ->
                "The saved action cannot take effect yet. Review it in Sync activity."
        }
        OwnerProblem.ActionWithdrawn -> "This action was cancelled."
        OwnerProblem.EarlierActionPending -> "An earlier change is still saved. Open Inventories and refresh to finish it before saving another change."
        OwnerProblem.SignInRequired -> "Sign in again to use this cloud Inventory."
        OwnerProblem.PersonDeleted -> "This Person has been deleted."
        OwnerProblem.CloudAccessEnded ->
            "This device's cloud access has ended. Sign in again."
    }
