/*
 * Collects each emitted IdentitySettingsState and records a reduced IdentitySettingsObservation of
 * it through session.state. The nullable profile, unlinking and signOut become presence flags, and
 * revocation is recorded by its name, so the contents of those values never reach the observation.
 */
package com.norsarix.app.ui.identity

import com.norsarix.app.session.IdentitySettingsObservation
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import kotlinx.coroutines.flow.FlowCollector

internal object IdentitySettingsStateRecorder : FlowCollector<IdentitySettingsState> {
    override suspend fun emit(value: IdentitySettingsState) {
        // Runs once for each emitted value, and the object has no fields, so nothing carries over
        // between emissions.
        session.state(
            IdentitySettingsObservation(
            busy = value.busy,
            profile = value.profile != null,
            editing = value.editing,
            localOnly = value.localOnly,
            canAuthenticate = value.canAuthenticate,
            pendingRenewal = value.pendingRenewal,
            revocation = value.revocation.name,
            linking = value.linking,
            unlinking = value.unlinking != null,
            signOut = value.signOut != null,
            confirmSignOutLoss = value.confirmSignOutLoss
            )
        )
    }
}
