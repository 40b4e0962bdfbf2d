package com.norsarix.reconciliation

/**
 * The constructor is private, so instances are only built inside this class.
 */
data class Owner private constructor(
    val name: String,
    val personId: PersonId?
)
