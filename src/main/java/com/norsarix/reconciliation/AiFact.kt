/*
 * A single decoded fact with an id, a name and a value.
 */
package com.norsarix.reconciliation

data class AiFact(val id: String, val name: String, val value: String)
