package com.norsarix.app.ui.nodedetail

/** Reloads this scope when invoked by the correction flow. */
private class CorrectionLoader(
    private val viewModel: NodeDetailViewModel,
) : () -> Unit {
    /**
     * The correction flow passes no details, so the whole screen is reloaded.
     */
    override fun invoke() = viewModel.loadAll()
}
