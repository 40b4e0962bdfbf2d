package com.norsarix.reconciliation

/**
 * The constructor is internal, so instances are only built inside this module.
 */
data class Owner internal constructor(
    val name: String,
    val personId: PersonId?
)
