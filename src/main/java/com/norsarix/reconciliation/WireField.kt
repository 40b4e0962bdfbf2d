/*
 * Holds either a decoded value or a rejection code; required() unwraps it or throws Invalid.
 */
package com.norsarix.reconciliation

sealed interface WireField<out T> {
    data class Value<T>(val value: T) : WireField<T>

    data class Rejected(val code: String) : WireField<Nothing>

    fun required(): T = when (this) {
        is Value -> value
        is Rejected -> throw Invalid(code)
    }
}
