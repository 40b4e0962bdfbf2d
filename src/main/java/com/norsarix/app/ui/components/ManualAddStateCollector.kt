/*
 * Turns each emitted ManualAddState into a ManualAddObservation and reports it to the current
 * session's state. A null form counts as not saved and without a scan. errorCandidate is true when
 * either the top-level error or the form's error is set.
 */
package com.norsarix.app.ui.components

import com.norsarix.app.session.ManualAddObservation
import com.norsarix.app.session.getSession
import com.norsarix.app.session.state
import kotlinx.coroutines.flow.FlowCollector

internal object ManualAddStateCollector : FlowCollector<ManualAddState> {
    override suspend fun emit(value: ManualAddState) {
        getSession().state(
            ManualAddObservation(
                visible = value.visible,
                busy = value.busy,
                formSaved = value.form?.saved == true,
                hasScan = value.form?.sourceShot != null,
                errorCandidate = value.error != null || value.form?.error != null,
            ),
        )
    }
}
