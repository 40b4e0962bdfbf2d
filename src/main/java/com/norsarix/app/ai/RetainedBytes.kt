/*
 * Immutable byte payload that is compared and hashed by its content rather than by array identity.
 */
package com.norsarix.app.ai

class RetainedBytes(bytes: ByteArray) {
    /**
     * Copied on the way in, and copy() copies on the way out, so no outside array shares this
     * storage.
     */
    private val bytes = bytes.copyOf()

    fun copy(): ByteArray = bytes.copyOf()

    override fun equals(other: Any?): Boolean =
        other is RetainedBytes && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()
}
