/*
 * One internal conflict: a label, its competing values and the item detail options.
 */
package com.norsarix.reconciliation

internal data class AiFactConflict(
    val label: String,
    val values: List<String>,
    val options: List<ItemDetail>
)
