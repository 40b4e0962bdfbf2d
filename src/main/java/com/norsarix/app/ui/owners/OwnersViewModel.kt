package com.norsarix.app.ui.owners

/**
 * A closed rename gives a null renameId even when an owner id is still stored.
 */
internal fun OwnersSavedState.toUiState(): OwnersUiState {
    val state = OwnersUiState(
        addDraft = add.draft,
        showAdd = add.isOpen,
        submittedAdd = add.submitted,
        addRecoveryBlocked = add.recoveryBlocked,
        renameId = rename.ownerId.takeIf { rename.isOpen },
        renameDraft = rename.draft,
        submittedRename = rename.submitted,
        renameRecoveryBlocked = rename.recoveryBlocked,
        unconfirmedAction = action.submitted,
        actionRecoveryBlocked = action.recoveryBlocked,
    )
    // The open form shows a blocked recovery first, else an unconfirmed submission.
    val formError = when {
        state.showAdd -> state.recoveryProblem
            ?: state.submittedAdd?.let { OwnerProblem.AddNotConfirmed }
        state.renameId != null -> state.recoveryProblem
            ?: state.submittedRename?.let { OwnerProblem.RenameNotConfirmed }
        else -> null
    }
    // formError is set after construction because recoveryProblem is read from the built state. If
    // both forms are open, add wins.
    return state.copy(formError = formError)
}
