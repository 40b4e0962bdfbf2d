package com.norsarix.reconciliation

/** Partial-edit patch: leave a field unchanged or replace it with a new value. */
sealed interface Patch<out T> {
    /**
     * Typed as Patch<Nothing> so, through out T, this one object fits every field type.
     */
    data object Unchanged : Patch<Nothing>
    data class Replace<T>(val value: T) : Patch<T>
}
