/*
 * Pairs a photo id with bytes that are copied on entry and on every read, so no caller holds the
 * stored array; equality compares the byte content.
 */
package com.norsarix.storage

class AddDraftPhoto internal constructor(val id: String, bytes: ByteArray) {
    private val retainedBytes = bytes.copyOf()

    fun bytes(): ByteArray = retainedBytes.copyOf()

    override fun equals(other: Any?): Boolean =
        other is AddDraftPhoto && id == other.id && retainedBytes.contentEquals(other.retainedBytes)

    override fun hashCode(): Int = id.hashCode() * 31 + retainedBytes.contentHashCode()
}
