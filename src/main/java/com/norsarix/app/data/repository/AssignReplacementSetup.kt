package com.norsarix.app.data.repository

import com.norsarix.app.data.model.SetupPreset
import com.norsarix.reconciliation.Setup
import com.norsarix.reconciliation.SetupAssignment
import com.norsarix.reconciliation.SetupAssignmentId
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.StarterSetupRequest
import com.norsarix.storage.Store

/**
 * One assignment id is made up front and used by whichever branch runs, so every call yields a
 * setup under a fresh id.
 */
internal fun assignReplacementSetup(preset: SetupPreset): Setup {
    val assignment = Store.id()
    // Prefer assigning the preset's native setup; fall back to a starter setup for the preset.
    return (preset.nativeSetup?.let { Setups.assign(SetupAssignment(it, SetupAssignmentId(assignment))) }
        ?: Setups.starter(
            StarterSetupRequest(preset.id, preset.version, null, null, SetupAssignmentId(assignment))
        ))
}
