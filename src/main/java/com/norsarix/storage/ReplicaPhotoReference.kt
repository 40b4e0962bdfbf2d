/*
 * Pairs a photo's blob identity with its media type string.
 */
package com.norsarix.storage

data class ReplicaPhotoReference(
    val blobId: ReplicaBlobId,
    val mediaType: String,
)
