/*
 * A preset conflict entry with its location, exposing the entry's request, its received value and
 * the request id as a string.
 */
package com.norsarix.app.data.repository

import com.norsarix.reconciliation.PresetRequest
import com.norsarix.storage.PresetConflictEntry

data class PresetConflict(
    val location: PresetLocation,
    val entry: PresetConflictEntry,
) {
    val request: PresetRequest get() = entry.request
    val received get() = entry.received
    val id: String get() = request.id.value
}
