/*
 * Adapts the view model's cancelReview into a plain no-argument callback.
 */
package com.norsarix.app.ui.editor

private class DetailManagementCancelReviewAction(
    private val viewModel: DetailManagementViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelReview()
    }
}
