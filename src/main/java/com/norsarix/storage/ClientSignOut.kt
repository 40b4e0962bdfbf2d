/*
 * Names one sign-in's planned sign-out across a list of Inventories.
 */
package com.norsarix.storage

data class ClientSignOut(
    val id: String,
    val personId: String,
    val inventoryIds: List<String>,
)
