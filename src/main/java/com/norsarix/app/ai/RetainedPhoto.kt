/*
 * Photo that refers to stored content by blob id and carries its media type.
 */
package com.norsarix.app.ai

data class RetainedPhoto(
    val id: String,
    val blobId: String,
    val media: RetainedPhotoMedia,
)
