package com.norsarix.reconciliation

/**
 * Body of a `set/clear-part` operation: the item, its expected current assembly and the new
 * assembly, either of which may be null.
 */
internal data class SetPartBody(
    val itemId: ItemId,
    val expected: ItemId?,
    val assemblyId: ItemId?,
)
