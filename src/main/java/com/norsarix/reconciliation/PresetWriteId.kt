/*
 * Wraps a write id string; construction throws IllegalArgumentException when the init check fails,
 * so uppercase hex such as "A" is rejected.
 */
package com.norsarix.reconciliation

@JvmInline
value class PresetWriteId(val value: String) {
    init {
        // 32 lowercase hex digits
        require(Regex("[0-9a-f]{32}").matches(value)) { "Invalid preset write identity" }
    }
}
