package com.norsarix.app.ui.browse

import com.norsarix.app.data.model.Item
import com.norsarix.app.data.model.ItemSearchResult
import com.norsarix.app.data.model.NodeType
import com.norsarix.app.data.model.Owner
import com.norsarix.app.ui.components.AddItemForm

/** The root browse screen plus its modal flows. */
data class BrowseUiState(
    val inventoryName: String = "Inventory",
    val nodes: List<Item> = emptyList(),
    val needsLocation: List<Item> = emptyList(),
    val types: List<NodeType> = emptyList(),
    val owners: List<Owner> = emptyList(),
    val searchResults: List<ItemSearchResult>? = null,
    val search: BrowseSearchState = BrowseSearchState(),
    val isSearching: Boolean = false,
    val searchError: String? = null,
    val selectedIds: Set<String> = emptySet(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val allowedRootTypes: List<NodeType> = emptyList(),
    val showAddDialog: Boolean = false,
    val showCamera: Boolean = false,
    val showSourceDialog: Boolean = false,
    val addItem: AddItemForm = AddItemForm(),
    val toast: String? = null,
)
