/*
 * Applied always holds a record, while Conflict may hold none, so the shared record is nullable.
 */
package com.norsarix.reconciliation

sealed interface PresetReceipt {
    val record: PresetRecord?

    data class Applied(override val record: PresetRecord) : PresetReceipt
    data class Conflict(override val record: PresetRecord?) : PresetReceipt
}
