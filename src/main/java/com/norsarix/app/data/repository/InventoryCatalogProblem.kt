/*
 * Failure reasons thrown through requireCatalog, or mapped by catalogProblem from caught storage
 * and identity exceptions.
 */
package com.norsarix.app.data.repository

/**
 * The precise reason behind a catalog failure.
 */
enum class InventoryCatalogProblem {
    LoadFailed,
    RefreshFailed,
    SelectionNotSaved,
    CreationNotConfirmed,
    RenameNotConfirmed,
    CloneNotConfirmed,
    CreationClientMismatch,
    SetupUnavailable,
    CloudSignInRequired,
    CreationPersonMismatch,
    CloudCreationUnavailable,
    /**
     * Set by createInventory when the catalog generation moved on before creation ran.
     */
    StaleCreation,
    CloudInventoryRequired,
    PreviousClonePending,
    ClonePersonMismatch,
    StaleClone,
    SignInRequired,
    PersonDeleted,
    CloudAccessEnded,
    EarlierActionPending,
}
