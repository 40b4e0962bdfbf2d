/*
 * Result of reading a field: get unwraps Value or throws Invalid with the Rejected code.
 */
package com.norsarix.reconciliation

sealed interface FieldRead<out T> {
    data class Value<out T>(val value: T) : FieldRead<T>
    data class Rejected(val code: String) : FieldRead<Nothing>

    fun get(): T = when (this) {
        is Value -> value
        is Rejected -> throw Invalid(code)
    }
}
