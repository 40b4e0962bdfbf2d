/*
 * Operation id compared as plain strings, so "op10" sorts before "op9".
 */
package com.norsarix.reconciliation

@JvmInline
value class OperationId(val value: String) : Comparable<OperationId> {
    override fun compareTo(other: OperationId): Int = value.compareTo(other.value)
}
