/*
 * Holds one inventory's connection screen state; every field is a val, so a changed screen needs a
 * new instance, and only inventoryId and name must be supplied.
 */
package com.norsarix.app.ui.inventories

import com.norsarix.app.data.model.OnboardingChoice
import com.norsarix.app.data.repository.ConnectionReview
import com.norsarix.sync.ConnectionPhase

data class InventoryConnectionScreenState(
    val inventoryId: String,
    val name: String,
    val busy: Boolean = false,
    val confirmed: Boolean = false,
    val canConnect: Boolean = false,
    val phase: ConnectionPhase? = null,
    val error: String? = null,
    val reviewedPerson: String? = null,
    val canAuthenticate: Boolean = false,
    val attemptId: String? = null,
    val review: ConnectionReview? = null,
    val discardReviewId: String? = null,
    val choice: OnboardingChoice? = null,
    val rejected: Boolean = false,
    val canReviewAgain: Boolean = false,
    val linkPending: Boolean = false
) {
    /**
     * Derived, so it always agrees with discardReviewId; any non-null id counts as reviewing.
     */
    val reviewingDiscard: Boolean get() = discardReviewId != null
}
