package com.norsarix.app.ui.nodedetail

/** Reloads this scope when invoked by the relationships flow. */
private class RelationshipsLoader(
    private val viewModel: NodeDetailViewModel,
) : () -> Unit {
    /**
     * The relationships flow passes no details, so the whole screen is reloaded.
     */
    override fun invoke() = viewModel.loadAll()
}
