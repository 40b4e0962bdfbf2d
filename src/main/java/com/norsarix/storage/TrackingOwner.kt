/*
 * Works out, stores and merges the Owner that an Inventory is tracked under. A stored metadata
 * record is used first and is checked against the Owner catalog in the stored checkpoint's basis.
 * With no record, the Owner is inferred from creation and clone markers. Snapshot owners map onto
 * identities, and merging requires that all known identities agree.
 */
package com.norsarix.storage

private fun trackingOwnerKey(inventoryId: String): String =
    "tracking_owner:$inventoryId"

private fun creationKey(inventoryId: String): String =
    "creation:$inventoryId"

private fun cloneKey(personId: String, inventoryId: String): String =
    "clone:$personId:$inventoryId"

/**
 * Throws if the checkpoint lacks a basis or an Owner catalog. A stored record must not pair an
 * Owner with known=false, and its Owner must be in the catalog.
 */
internal fun Store.trackingOwnerIdentity(person: String, inv: String): TrackingOwnerIdentity {
    val basis = requireNotNull(replicaCheckpoint(person, inv).basis) { "Stored checkpoint has no Inventory basis" }
    val owners = requireNotNull(basis.ownerIds) { "Inventory basis has no Owner catalog" }
    val factual = metadata(trackingOwnerKey(inv))?.let(TrackingOwnerCodec::decode)
    factual?.let { identity ->
        check(identity.known || identity.ownerId == null)
        identity.ownerId?.let { check(ReplicaOwnerId(it) in owners) }
        return identity
    }
    // Without a stored record, a locally created, never cloned Inventory with a single Owner
    // is attributed to its default Owner.
    val old = owners.size == 1 &&
        metadata(creationKey(inv)) != null &&
        metadata(cloneKey(person, inv)) == null
    // Example: one Owner, a creation marker and no clone marker for this person gives the default
    // Owner as known. Any other case gives unknown with no Owner.
    return if (old) TrackingOwnerIdentity(requireNotNull(basis.defaultOwnerId).value) else TrackingOwnerIdentity(null, false)
}

/**
 * The key depends only on the Inventory, so this replaces any earlier record for it.
 */
internal fun Store.rememberTrackingOwner(inv: String, identity: TrackingOwnerIdentity) {
    saveMetadata(trackingOwnerKey(inv), TrackingOwnerCodec.encode(identity))
}

internal fun snapshotTrackingOwner(snapshot: ReplicaSnapshotDocument): TrackingOwnerIdentity =
    when (val owner = snapshot.trackingOwner) {
        // Omitted becomes unknown, while Unlinked becomes known with no Owner.
        ReplicaTrackingOwner.Omitted -> TrackingOwnerIdentity(null, false)
        ReplicaTrackingOwner.Unlinked -> TrackingOwnerIdentity(null)
        is ReplicaTrackingOwner.Identified -> TrackingOwnerIdentity(owner.ownerId.value)
    }

internal fun mergeTrackingOwners(identities: List<TrackingOwnerIdentity>): TrackingOwnerIdentity {
    // Unknown entries are ignored and duplicates collapse, so [A, A, unknown] gives A, while [A,
    // known-null] fails. An empty list gives unknown.
    val known = identities.filter { it.known }.distinct()
    check(known.size <= 1) { "The original tracking Owner identity changed." }
    return known.singleOrNull() ?: TrackingOwnerIdentity(null, false)
}

fun Store.trackingOwner(person: String, inv: String): String? =
    synchronized(this) {
        val identity = trackingOwnerIdentity(person, inv)
        check(identity.known) { "This Inventory's original Owner identity is unavailable." }
        identity.ownerId
    }
