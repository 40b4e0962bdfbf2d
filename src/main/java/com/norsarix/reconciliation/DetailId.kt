/*
 * Gives detail identifiers their own type over a plain string.
 */
package com.norsarix.reconciliation

@JvmInline
value class DetailId(
    val value: String,
)
