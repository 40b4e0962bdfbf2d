/*
 * Owner id string wrapper; equality follows the string, with no ordering.
 */
package com.norsarix.reconciliation

@JvmInline
value class OwnerId(val value: String)
