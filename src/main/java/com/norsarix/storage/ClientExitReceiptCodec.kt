/*
 * Reads only the status field of a receipt and reports whether it is the string "conflict".
 */
package com.norsarix.storage

import com.norsarix.reconciliation.Wire

internal object ClientExitReceiptCodec {
    fun isConflict(raw: String): Boolean {
        // Unlike the plan decoders, no key-set or version check is made.
        val record = Wire.decode(raw).asJsonObject
        return record.field("status").text() == "conflict"
    }
}
