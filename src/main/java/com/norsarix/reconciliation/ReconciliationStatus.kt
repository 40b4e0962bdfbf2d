/*
 * Result statuses, each paired with its fixed wire text.
 */
package com.norsarix.reconciliation

enum class ReconciliationStatus(val wireName: String) {
    Evaluated("evaluated"),
    Pending("pending"),
    Malformed("malformed"),
}
