/*
 * Holds an item's id, name, kind and path, all as plain strings.
 */
package com.norsarix.reconciliation

data class ItemReviewSummary(
    val id: String,
    val name: String,
    val kind: String,
    val path: List<String>,
)
