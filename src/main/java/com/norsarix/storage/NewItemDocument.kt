/*
 * Holds the fields for creating an item; fileIn and partOf may be null, and details default to
 * empty.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.SnapshotDetail

data class NewItemDocument(
    val id: String,
    val name: String,
    val description: String,
    val kindId: String,
    val ownerId: String,
    val fileIn: String?,
    val partOf: String? = null,
    val details: List<SnapshotDetail> = emptyList(),
)
