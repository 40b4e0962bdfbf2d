/*
 * Creates an Inventory with a receipt by storing the codec's JSON basis through the string-based
 * createWithReceipt overload, then returns the snapshot built from the same document.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.InventorySnapshot

fun Store.createWithReceipt(
    person: String,
    mode: InventoryStorageMode,
    inventory: NewInventoryDocument,
    receiptKey: String,
    receiptValue: String,
): InventorySnapshot {
    val basis = InventoryCreationCodec.basis(inventory)
    createWithReceipt(person, mode.wireName, basis, receiptKey, receiptValue)
    return InventoryCreationCodec.snapshot(inventory)
}
