/*
 * Common shape of read rows: each one exposes a display string.
 */
package com.norsarix.reconciliation

sealed interface DetailReadRow {
    val display: String
}
