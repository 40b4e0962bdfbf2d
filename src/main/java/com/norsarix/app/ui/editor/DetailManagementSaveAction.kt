/*
 * Adapts the view model's save into a plain no-argument callback.
 */
package com.norsarix.app.ui.editor

private class DetailManagementSaveAction(
    private val viewModel: DetailManagementViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
