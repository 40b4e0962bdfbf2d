/*
 * Wraps an operation identity that must match PERMANENT_ID, or construction throws.
 */
package com.norsarix.storage

import kotlin.jvm.JvmInline

@JvmInline
value class ReplicaOperationId(val value: String) : Comparable<ReplicaOperationId> {
    init {
        require(PERMANENT_ID.matches(value)) { "Invalid Intent identity" }
    }

    /**
     * Plain String comparison, so ordering is by UTF-16 code units and case-sensitive.
     */
    override fun compareTo(other: ReplicaOperationId): Int =
        value.compareTo(other.value)
}
