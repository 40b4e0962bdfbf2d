package com.norsarix.storage

/**
 * Omitted and Unlinked stay distinct; Identified is constructible only inside its own class.
 */
sealed interface ReplicaTrackingOwner {
    data class Identified private constructor(
        val ownerId: ReplicaOwnerId
    ) : ReplicaTrackingOwner

    data object Unlinked : ReplicaTrackingOwner

    data object Omitted : ReplicaTrackingOwner
}
