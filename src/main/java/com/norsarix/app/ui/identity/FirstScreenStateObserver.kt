/*
 * Reports each emitted first-screen state to the session, carrying the step name, busy and
 * cancel-enabled flags, and whether a cancel attempt is under way.
 */
package com.norsarix.app.ui.identity

import com.norsarix.app.session.FirstScreenObservation
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import kotlinx.coroutines.flow.FlowCollector

internal object FirstScreenStateObserver : FlowCollector<FirstScreenState> {
    override suspend fun emit(value: FirstScreenState) {
        session.state(FirstScreenObservation(
            step = value.step.name,
            busy = value.busy,
            cancelling = value.attemptId != null,
            cancelEnabled = value.canCancel,
        ))
    }
}
