/*
 * Holds an optional delete draft together with busy, error and completion status.
 */
package com.norsarix.app.ui.nodedetail

data class DeleteState(
    val draft: DeleteDraft? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val completed: Boolean = false,
)
