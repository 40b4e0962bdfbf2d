/*
 * Pairs an ItemId with its ItemChanges for an item edit.
 */
package com.norsarix.reconciliation

internal data class EditItemBody(
    val itemId: ItemId,
    val changes: ItemChanges
)
