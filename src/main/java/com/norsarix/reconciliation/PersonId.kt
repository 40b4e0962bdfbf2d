package com.norsarix.reconciliation

/**
 * Domain id of one person.
 */
@JvmInline
value class PersonId(val value: String)
