/*
 * Wraps an item identity string that PERMANENT_ID must match.
 */
package com.norsarix.storage

@JvmInline
value class ReplicaItemId(val value: String) : Comparable<ReplicaItemId> {
    init { require(PERMANENT_ID.matches(value)) { "Invalid Item identity" } }
    /**
     * Orders by raw String.compareTo, so "B" sorts before "a".
     */
    override fun compareTo(other: ReplicaItemId): Int = value.compareTo(other.value)
}
