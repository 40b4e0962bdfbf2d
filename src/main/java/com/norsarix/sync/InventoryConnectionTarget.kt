package com.norsarix.sync

/**
 * Every non-null id must be 32 lowercase hex digits; otherwise the constructor throws
 * IllegalArgumentException.
 */
data class InventoryConnectionTarget(
    val localPerson: String,
    val person: String,
    val inventory: String,
    val trackingOwner: String?,
) {
    /**
     * listOfNotNull skips a null trackingOwner, so only ids that are given get checked.
     */
    init {
        // Every id given must be a permanent one (32 lowercase hex digits).
        require(listOfNotNull(localPerson, person, inventory, trackingOwner).all(::isPermanentId))
    }

    private companion object {
        fun isPermanentId(value: String): Boolean =
            value.matches(Regex("[0-9a-f]{32}"))
    }
}
