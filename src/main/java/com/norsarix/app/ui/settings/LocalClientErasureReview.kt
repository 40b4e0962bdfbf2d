/*
 * Wraps a storage LocalClientExitReview as the review held in LocalClientErasureState.
 */
package com.norsarix.app.ui.settings

import com.norsarix.storage.LocalClientExitReview

class LocalClientErasureReview(
    val local: LocalClientExitReview,
)
