/*
 * Records which endpoint Item, if any, plays a relationship role; unsupported role text is kept
 * separately and blocks validity.
 */
package com.norsarix.app.ui.sync

import com.norsarix.reconciliation.RelationshipRole

data class SyncAssociationDesignation(
    val role: RelationshipRole?,
    val itemId: String?,
    val unsupportedRole: String? = null,
) {
    init {
        // A known role and an unsupported role must never be set together.
        require(role == null || unsupportedRole == null) { "Association role has two meanings" }
    }

    /**
     * Valid when both role and Item are empty, or when a known role names one of the ends.
     */
    fun isValidFor(ends: List<String>): Boolean =
        unsupportedRole == null &&
            ((role == null && itemId == null) || (role != null && itemId in ends))

    /**
     * Drops any unsupported role, and an empty itemId becomes null.
     */
    fun select(role: RelationshipRole?): SyncAssociationDesignation =
        if (role == null) SyncAssociationDesignation(null, null)
        else SyncAssociationDesignation(role = role, itemId = itemId?.takeIf(String::isNotEmpty))

    fun selectItem(itemId: String): SyncAssociationDesignation =
        copy(itemId = itemId)
}
