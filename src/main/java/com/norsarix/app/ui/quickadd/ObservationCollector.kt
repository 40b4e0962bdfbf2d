/*
 * Collects UI states and pushes each one's observation into the session state as it arrives.
 */
package com.norsarix.app.ui.quickadd

import com.norsarix.app.session.session
import com.norsarix.app.session.state

import kotlinx.coroutines.flow.FlowCollector

internal object ObservationCollector : FlowCollector<BatchAddUiState> {
    override suspend fun emit(value: BatchAddUiState) {
        session.state(value.observation())
    }
}
