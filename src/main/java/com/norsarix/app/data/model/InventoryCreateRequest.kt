/*
 * Each construction without an explicit requestId gets a fresh random UUID string.
 */
package com.norsarix.app.data.model

import java.util.UUID

data class InventoryCreateRequest(
    val name: String,
    val requestId: String = UUID.randomUUID().toString(),
    val setup: SetupSelection? = null
)
