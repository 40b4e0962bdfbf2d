/*
 * One decoded kind with its flags and fields, in input order.
 */
package com.norsarix.reconciliation

data class StarterKind(
    val key: String,
    val label: String,
    val icon: String?,
    val catchAll: Boolean,
    val container: Boolean,
    val fields: List<StarterField>,
)
