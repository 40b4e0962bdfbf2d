/*
 * Gives choice ids their own type over a plain string value.
 */
package com.norsarix.reconciliation

@JvmInline
value class ChoiceId(val value: String)
