/*
 * Gives item identifier strings their own type, apart from other strings.
 */
package com.norsarix.reconciliation

@JvmInline value class ItemId(val value: String)
