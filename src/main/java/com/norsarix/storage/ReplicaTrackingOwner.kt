package com.norsarix.storage

/**
 * Omitted and Unlinked stay distinct; Identified is constructible only inside storage.
 */
sealed interface ReplicaTrackingOwner {
    data class Identified internal constructor(
        val ownerId: ReplicaOwnerId
    ) : ReplicaTrackingOwner

    data object Unlinked : ReplicaTrackingOwner

    data object Omitted : ReplicaTrackingOwner
}
