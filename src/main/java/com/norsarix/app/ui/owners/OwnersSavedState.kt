/*
 * Bundles add, rename and owner-action states, each defaulting to a fresh instance.
 */
package com.norsarix.app.ui.owners

data class OwnersSavedState(
    val add: AddOwnerState = AddOwnerState(),
    val rename: RenameOwnerState = RenameOwnerState(),
    val action: OwnerActionState = OwnerActionState(),
)
