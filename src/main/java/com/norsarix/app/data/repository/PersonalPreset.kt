/*
 * A preset record with its location. name and setup throw IllegalStateException when the record
 * has no content.
 */
package com.norsarix.app.data.repository

import com.norsarix.reconciliation.PresetRecord

data class PersonalPreset(
    val location: PresetLocation,
    val record: PresetRecord,
) {
    val id: String get() = record.id.value
    val name get() = checkNotNull(record.content).name
    val setup get() = checkNotNull(record.content).setup
}
