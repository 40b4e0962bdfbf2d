/*
 * Wraps a reconciled item identity string and checks it once, on construction.
 */
package com.norsarix.reconciliation

@JvmInline
value class ReconciledItemId(val value: String) {
    init {
        // Only exactly 32 lowercase hex characters pass; anything else makes require throw
        // IllegalArgumentException.
        require(value.matches(Regex("[0-9a-f]{32}"))) { "Invalid reconciled Item identity" }
    }
}
