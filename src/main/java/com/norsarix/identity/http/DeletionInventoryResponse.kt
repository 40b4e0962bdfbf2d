/*
 * Deserialized deletion-review inventory entry, mapped to the domain model with its id passed
 * through responseId.
 */
package com.norsarix.identity.http

import com.norsarix.identity.PersonDeletionInventory
import kotlinx.serialization.Serializable

@Serializable
internal class DeletionInventoryResponse(val id: String, val name: String) {
    fun toModel(): PersonDeletionInventory = PersonDeletionInventory(responseId(id), name)
}
