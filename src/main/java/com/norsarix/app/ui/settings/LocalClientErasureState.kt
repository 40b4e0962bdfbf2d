/*
 * Holds local client erasure progress; defaults leave every flag false and review and error null.
 */
package com.norsarix.app.ui.settings

data class LocalClientErasureState(
    val available: Boolean = false,
    val busy: Boolean = false,
    val review: LocalClientErasureReview? = null,
    val committed: Boolean = false,
    val error: String? = null,
)
