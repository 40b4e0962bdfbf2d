/*
 * Holds a kind's label, root placement flag, containment rule and detail definitions.
 */
package com.norsarix.reconciliation

data class Kind(
    val label: String,
    val root: Boolean,
    val contains: Containment,
    val details: List<DetailDefinition>,
)
