/*
 * Wraps a non-empty operation kind and resolves its supported kind per read.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.SupportedOperationKind

import kotlin.jvm.JvmInline

@JvmInline
value class ReplicaOperationKind(val value: String) {
    init {
        require(value.isNotEmpty()) { "Invalid operation kind" }
    }

    /**
     * Not cached, so each access calls fromWire again and may be null.
     */
    val supported: SupportedOperationKind?
        get() = SupportedOperationKind.fromWire(value)
}
