/*
 * Holds an unconfirmed owner action and a recovery-blocked flag.
 */
package com.norsarix.app.ui.owners

data class OwnerActionState(
    val submitted: UnconfirmedOwnerAction? = null,
    val recoveryBlocked: Boolean = false,
)
