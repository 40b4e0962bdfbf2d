/*
 * Describes an object by its SHA-256, its byte length and its media type.
 */
package com.norsarix.sync

data class ObjectDescriptor(
    val sha256: String,
    val byteLength: Int,
    val mediaType: String,
)
