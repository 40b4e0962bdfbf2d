/*
 * Describes one photo file tied to an item, with primary and analysis flags.
 */
package com.norsarix.app.data.model

data class Photo(
    val id: String,
    val itemId: String,
    val filename: String,
    val mimeType: String,
    val isPrimary: Boolean,
    val aiAnalyzed: Boolean,
    val createdAt: String,
)
