/*
 * Holds the Move flow's current draft, busy flag, error text and completion.
 */
package com.norsarix.app.ui.browse

data class MoveState(
    val draft: MoveDraft? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val completed: MoveCompletion? = null,
)
