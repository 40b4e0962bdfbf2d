/*
 * Immutable record pairing one item's id and labels with its projection rows.
 */
package com.norsarix.app.ui.editor

data class DetailManagementSnapshot(
    val itemId: String,
    val itemName: String,
    val kindLabel: String,
    val rows: List<DetailProjectionRow>,
)
