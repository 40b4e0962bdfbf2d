/*
 * Pairs a person id with the bound identity under unlink review.
 */
package com.norsarix.app.ui.identity

import com.norsarix.identity.BoundIdentity

class UnlinkReview(
    val personId: String,
    val identity: BoundIdentity
)
