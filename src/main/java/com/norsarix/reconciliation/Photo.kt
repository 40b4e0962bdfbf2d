package com.norsarix.reconciliation

/**
 * A photo record pointing at its stored [BlobId], with its media type.
 */
data class Photo(
    val id: PhotoId,
    val blobId: BlobId,
    val media: PhotoMedia,
)
