/*
 * Tells a request format that decode can read apart from any other value.
 */
package com.norsarix.reconciliation

internal enum class ReconciliationRequestFormat {
    Current,
    Unsupported
}
