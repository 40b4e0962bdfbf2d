/*
 * Flattens a nullable connection screen state into one InventoryConnectionObservation and passes
 * it to session.state, so each emission of the collected flow is logged as a snapshot.
 */
package com.norsarix.app.ui.inventories

import com.norsarix.app.session.InventoryConnectionObservation
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import kotlinx.coroutines.flow.FlowCollector

// Records each connection screen state in the session.
internal object ConnectionStateCollector : FlowCollector<InventoryConnectionScreenState?> {
    override suspend fun emit(value: InventoryConnectionScreenState?) {
        // A null state is still recorded, with present false and every other observation field
        // null.
        val present = value != null
        val inventoryId = value?.inventoryId
        val busy = value?.busy
        val confirmed = value?.confirmed
        // Enums are recorded by name, so the observation holds strings.
        val phase = value?.phase?.name
        val choice = value?.review?.choice?.name
        val reviewingDiscard = value?.reviewingDiscard
        val rejected = value?.rejected
        val canReviewAgain = value?.canReviewAgain
        val linkPending = value?.linkPending
        session.state(
            InventoryConnectionObservation(
                inventoryId,
                present,
                busy,
                confirmed,
                phase,
                choice,
                reviewingDiscard,
                rejected,
                canReviewAgain,
                linkPending,
            ),
        )
    }
}
