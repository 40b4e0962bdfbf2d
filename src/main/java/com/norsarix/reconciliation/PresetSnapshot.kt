/*
 * Groups a list of preset records into one snapshot value.
 */
package com.norsarix.reconciliation

data class PresetSnapshot(
    val records: List<PresetRecord>,
)
