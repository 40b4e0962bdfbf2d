/*
 * Names one sign-in's planned erasure across a list of Inventories.
 */
package com.norsarix.storage

data class ClientErasure(
    val id: String,
    val personId: String,
    val inventoryIds: List<String>,
)
