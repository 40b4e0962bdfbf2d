package com.norsarix.app.ui.nodedetail

import kotlinx.coroutines.flow.FlowCollector

/** Reloads this detail screen when the app-wide data change source signals. */
internal class ChangeCollector(
    private val viewModel: NodeDetailViewModel,
) : FlowCollector<Unit> {
    /**
     * The Unit signal carries no detail, so every change triggers a full reload.
     */
    override suspend fun emit(value: Unit) = viewModel.loadAll()
}
