/*
 * Gives kind identifiers their own type while storing only the string.
 */
package com.norsarix.reconciliation

@JvmInline
value class KindId(val value: String)
