package com.norsarix.reconciliation

/** Keeps [previous] when unchanged, otherwise takes the replacement value. */
fun <T> Patch<T>.applyTo(previous: T): T =
    when (this) {
        // There is no else branch, so adding a Patch variant breaks compilation here.
        Patch.Unchanged -> previous
        is Patch.Replace -> value
    }
