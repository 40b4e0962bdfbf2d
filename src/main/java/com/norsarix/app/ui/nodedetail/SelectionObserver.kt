package com.norsarix.app.ui.nodedetail

import androidx.lifecycle.SavedStateHandle

import com.norsarix.app.session.session
import com.norsarix.app.session.state

import kotlinx.coroutines.flow.FlowCollector

/**
 * Saves the selection set on every state emission so selections survive process death,
 * then reports the state to the app-wide session. The session report is skipped
 * while the node is null, there is no error and nothing is loading.
 */
internal class SelectionObserver(
    private val savedStateHandle: SavedStateHandle,
    private val viewModel: NodeDetailViewModel,
) : FlowCollector<NodeDetailUiState> {
    /**
     * The selection is saved before the session report, so it is stored even when the report is
     * skipped.
     */
    override suspend fun emit(value: NodeDetailUiState) {
        // --- process-death selection save ---
        savedStateHandle[viewModel.selectionKey] = ArrayList<String>(value.selectedChildIds)

        // --- session observation dispatch ---
        val obs = observation(value, viewModel.nodeId) ?: return
        // Reached only when observation returns non-null, that is, while a node, error or load is
        // present.
        session.state(obs)
    }
}
