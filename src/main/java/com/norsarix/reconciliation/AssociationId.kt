/*
 * Typed wrapper for an association identifier string.
 */
package com.norsarix.reconciliation

@JvmInline
value class AssociationId(val value: String)
