/*
 * Lists the outcome statuses, each with the lowercase name it carries on the wire.
 */
package com.norsarix.reconciliation

enum class ReconciliationOutcomeStatus(val wireName: String) {
    Effective("effective"),
    Terminal("terminal"),
    Cancelled("cancelled"),
    Ineffective("ineffective");
}
