/*
 * Pairs an item with its detail rows before and after a change.
 */
package com.norsarix.app.ui.editor

data class DetailAffectedItem(
    val itemId: String,
    val context: String,
    val before: List<DetailProjectionRow>,
    val after: List<DetailProjectionRow>,
)
