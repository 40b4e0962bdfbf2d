/*
 * Holds a photo's id, blob id and media type as plain strings.
 */
package com.norsarix.reconciliation

data class SnapshotPhoto(
    val id: String,
    val blobId: String,
    val mediaType: String,
)
