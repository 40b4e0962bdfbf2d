package com.norsarix.app.ui.browse

/**
 * The search panel: free-text query plus multi-select type/owner filters.
 */
data class BrowseSearchState(
    val active: Boolean = false,
    val query: String = "",
    val kindIds: Set<String> = emptySet(),
    val ownerIds: Set<String> = emptySet(),
)
