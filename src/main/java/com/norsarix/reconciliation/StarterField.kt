/*
 * One decoded field: key, label, control and optional unit string.
 */
package com.norsarix.reconciliation

data class StarterField(
    val key: String,
    val label: String,
    val control: DefinitionControl,
    val unit: String?,
)
