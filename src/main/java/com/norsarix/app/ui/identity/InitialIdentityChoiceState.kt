/*
 * Read-only, value-compared snapshot of a link offer, a pending flag and a warning that defaults
 * to null.
 */
package com.norsarix.app.ui.identity

import com.norsarix.identity.IdentityLinkOffer

data class InitialIdentityChoiceState(
    val offer: IdentityLinkOffer,
    val pending: Boolean,
    val warning: SeparatePersonReview? = null,
)
