/*
 * Wraps an inventory identity string, rejecting values PERMANENT_ID does not match.
 */
package com.norsarix.storage

@JvmInline
value class ReplicaInventoryId(val value: String) {
    init { require(PERMANENT_ID.matches(value)) { "Invalid Inventory identity" } }
}
