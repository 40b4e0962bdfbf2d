/*
 * Carries the cloud exit review gathered for a sign-out review.
 */
package com.norsarix.app.ui.identity

import com.norsarix.storage.CloudExitReview

class SignOutReview(
    val cloud: CloudExitReview
)
