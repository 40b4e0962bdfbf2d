/*
 * Carries the bytes to upload together with the blob they target.
 */
package com.norsarix.sync

internal data class BlobUploadHttpRequest(
    val target: BlobHttpRequest,
    val bytes: ByteArray
)
