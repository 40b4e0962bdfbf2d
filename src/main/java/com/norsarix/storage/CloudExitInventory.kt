/*
 * One inventory listed in a cloud exit review, with its download flag.
 */
package com.norsarix.storage

data class CloudExitInventory(
    val id: String,
    val name: String?,
    val downloading: Boolean
)
