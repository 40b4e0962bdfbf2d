/*
 * Pairs an optional Owner id with whether it is known.
 */
package com.norsarix.storage

internal data class TrackingOwnerIdentity(val ownerId: String?, val known: Boolean = true)
