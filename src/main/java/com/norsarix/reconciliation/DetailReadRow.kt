package com.norsarix.reconciliation

/**
 * Read rows expose a display string ready to show as is.
 */
interface DetailReadRow {
    val display: String
}
