/*
 * Runs a read and turns an Invalid failure into a Rejected field that keeps its code; any other
 * exception still propagates.
 */
package com.norsarix.reconciliation

internal fun <T> staged(read: () -> T): WireField<T> =
    try {
        WireField.Value(read())
    } catch (failure: Invalid) {
        WireField.Rejected(failure.code)
    }
