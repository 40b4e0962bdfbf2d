/*
 * Request body that carries the basis document for creating an inventory.
 */
package com.norsarix.sync

import com.norsarix.storage.InventoryBasisDocument

data class InventoryCreationHttpRequest(
    val basis: InventoryBasisDocument,
)
