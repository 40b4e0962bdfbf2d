/*
 * Pairs an identifier with a flag telling whether revocation is ready.
 */
package com.norsarix.identity

data class RevocationProgress(val id: String, val ready: Boolean)
