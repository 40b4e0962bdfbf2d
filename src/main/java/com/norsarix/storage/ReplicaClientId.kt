/*
 * Validates client replica identifiers: construction fails unless exactly 32 lowercase hex digits.
 */
package com.norsarix.storage

@JvmInline
value class ReplicaClientId(
    val value: String,
) {
    init {
        require(PERMANENT_ID.matches(value)) { "Invalid Client replica identity" }
    }
}
