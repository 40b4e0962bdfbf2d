package com.norsarix.reconciliation

/** Opaque identity for a Setup assignment: 32 lowercase hex digits. */
@JvmInline
value class SetupAssignmentId internal constructor(val value: String) {
    init {
        // matches needs the whole value to fit, so uppercase, extra or missing digits fail.
        require(Regex("[0-9a-f]{32}").matches(value)) { "Invalid Setup assignment identity." }
    }
}
