package com.norsarix.storage

import java.security.MessageDigest

internal data class ValidatedPhotoBytes(val blobId: String, val mediaType: String)

/**
 * Admits Photo bytes by their leading signature: JPEG, PNG or WebP (RIFF....WEBP). The blob id is
 * the SHA-256 of the bytes in lowercase hex.
 */
internal fun validatePhotoBytes(bytes: ByteArray): ValidatedPhotoBytes {
    fun starts(offset: Int, vararg signature: Int) = bytes.size >= offset + signature.size &&
        signature.indices.all { bytes[offset + it].toInt() and 0xff == signature[it] }
    val mediaType = when {
        starts(0, 0xff, 0xd8, 0xff) -> "image/jpeg"
        starts(0, 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a) -> "image/png"
        starts(0, 0x52, 0x49, 0x46, 0x46) && starts(8, 0x57, 0x45, 0x42, 0x50) -> "image/webp"
        else -> throw IllegalArgumentException("Unsupported Photo media")
    }
    val blobId = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    return ValidatedPhotoBytes(blobId, mediaType)
}
