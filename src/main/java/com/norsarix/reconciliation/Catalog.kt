package com.norsarix.reconciliation

/** Inventory-local owner and setup state. */
public data class Catalog(
    val name: String,
    val setup: Setup,
    val owners: Map<OwnerId, Owner>,
    val defaultOwner: OwnerId,
    val deleted: List<ItemId>,
)
