/*
 * Feeds each manual add-mode state into the detail screen's ui state, changing only the add-sheet
 * flag, the add form and the error, and leaving the other fields as they are.
 */
package com.norsarix.app.ui.nodedetail

import com.norsarix.app.ui.components.AddItemForm
import com.norsarix.app.ui.components.ManualAddState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Merges manual add-mode dialog state without replacing unrelated detail state. */
internal class ManualAddCollector(
    private val viewModel: NodeDetailViewModel,
) : FlowCollector<ManualAddState> {
    override suspend fun emit(value: ManualAddState) = viewModel._uiState.update {
        // When the form is null, it is reset to an empty AddItemForm. The error comes from the
        // state first, then from the form, and otherwise the current error is kept.
        it.copy(
            showAddChildSheet = value.visible,
            addItem = value.form ?: AddItemForm(),
            error = value.error ?: value.form?.error ?: it.error,
        )
    }
}
