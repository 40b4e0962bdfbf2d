/*
 * Immutable inventory value; storage and itemCount default to null, and pendingCloudCreation to
 * false.
 */
package com.norsarix.app.data.model

data class Inventory(
    val id: String,
    val name: String,
    val createdAt: String,
    val updatedAt: String,
    val storage: InventoryStorage? = null,
    val itemCount: Int? = null,
    val pendingCloudCreation: Boolean = false
)
