/*
 * Carries a single identity link offer for a separate-person review.
 */
package com.norsarix.app.ui.identity

import com.norsarix.identity.IdentityLinkOffer

class SeparatePersonReview(
    val offer: IdentityLinkOffer
)
