package com.norsarix.reconciliation

/** Stable inventory identity. */
@JvmInline
value class InventoryId(val value: String)
