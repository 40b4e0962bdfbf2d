/*
 * Adapts the view model's refresh into a plain no-argument callback.
 */
package com.norsarix.app.ui.editor

private class DetailManagementRefreshAction(
    private val viewModel: DetailManagementViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
