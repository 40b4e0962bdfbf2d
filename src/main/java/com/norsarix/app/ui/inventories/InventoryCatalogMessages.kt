/*
 * Maps each inventory catalog problem to its user-facing text through an exhaustive when
 * expression, so a new problem value won't compile until it has a message. Most messages pair the
 * failure with what the user can do next, such as trying again, signing in, reloading setups or
 * returning to a person.
 */
package com.norsarix.app.ui.inventories

import com.norsarix.app.data.repository.InventoryCatalogProblem

val InventoryCatalogProblem.displayMessage: String
    get() = when (this) {
        InventoryCatalogProblem.LoadFailed -> "Couldn't load Inventories. Try again."
        InventoryCatalogProblem.RefreshFailed -> "Couldn't update Inventories. Try again."
        InventoryCatalogProblem.SelectionNotSaved -> "Couldn't remember that Inventory. Try again."
        InventoryCatalogProblem.CreationNotConfirmed -> "Couldn't create the Inventory. Try again."
        InventoryCatalogProblem.RenameNotConfirmed -> "Couldn't rename the Inventory. Try again."
        // Unlike the plain try-again texts above, this one says a retry recovers the same
        // Inventory.
        InventoryCatalogProblem.CloneNotConfirmed -> "Couldn't finish the local copy. Retry recovers the same Inventory."
        InventoryCatalogProblem.CreationClientMismatch -> "The saved creation belongs to another Client."
        InventoryCatalogProblem.SetupUnavailable -> "Reload the available Setups before creating this Inventory."
        InventoryCatalogProblem.CloudSignInRequired -> "Sign in before creating a cloud Inventory."
        // The mismatch messages name the Client or Person the saved work belongs to, not a retry.
        InventoryCatalogProblem.CreationPersonMismatch -> "Return to this Person before recovering the Inventory creation."
        InventoryCatalogProblem.CloudCreationUnavailable -> "Cloud creation is unavailable for this Person."
        InventoryCatalogProblem.StaleCreation -> "This Inventory creation is no longer current."
        InventoryCatalogProblem.CloudInventoryRequired -> "Choose a cloud Inventory to copy to this device."
        InventoryCatalogProblem.PreviousClonePending -> "Recover the previous local copy before starting another."
        InventoryCatalogProblem.ClonePersonMismatch -> "Return to this Person before recovering the local copy."
        InventoryCatalogProblem.StaleClone -> "This local copy request is no longer current."
        InventoryCatalogProblem.SignInRequired -> "Sign in again to use cloud Inventories."
        InventoryCatalogProblem.PersonDeleted -> "This Person has been deleted."
        InventoryCatalogProblem.CloudAccessEnded -> "This device's cloud access has ended. Sign in again."
        // Two literals joined with plus still form one message string.
        InventoryCatalogProblem.EarlierActionPending ->
            "An earlier change is still saved. Close this editor and refresh Inventories " +
                "to finish it before saving another change."
    }
