/*
 * Maps the two storage modes to the exact strings stored for them, and parses those strings back,
 * throwing on any other value.
 */
package com.norsarix.storage

enum class InventoryStorageMode(internal val wireName: String) {
    Local("local"),
    Cloud("cloud");

    companion object {
        internal fun admit(value: String): InventoryStorageMode =
            entries.singleOrNull { it.wireName == value }
                ?: throw IllegalArgumentException("Invalid Inventory storage mode")
    }
}
