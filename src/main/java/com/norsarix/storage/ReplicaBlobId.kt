/*
 * Validates blob identifiers: construction fails unless exactly 64 lowercase hex digits.
 */
package com.norsarix.storage

@JvmInline
value class ReplicaBlobId(
    val value: String,
) {
    init {
        require(BLOB_ID.matches(value)) { "Invalid blob identity" }
    }
}
