/*
 * Pairs a replica inventory id with a retained JSON envelope; the constructor is internal, and
 * local builds instances through ReplicaDocumentCodec.creationBasis.
 */
package com.norsarix.storage

import com.google.gson.JsonObject

@ExposedCopyVisibility
data class InventoryBasisDocument internal constructor(
    val inventoryId: ReplicaInventoryId,
    val retainedEnvelope: JsonObject,
) {
    companion object {
        fun local(value: JsonObject): InventoryBasisDocument = ReplicaDocumentCodec.creationBasis(value)
    }
}
