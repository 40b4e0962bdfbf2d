package com.norsarix.app.ui.nodedetail

import com.norsarix.app.data.model.BreadcrumbItem
import com.norsarix.app.data.model.Item
import com.norsarix.app.data.model.NodeType
import com.norsarix.app.data.model.Owner
import com.norsarix.app.data.model.Photo
import com.norsarix.app.portrait.PortraitSnapshot
import com.norsarix.app.ui.components.AddItemForm
import com.norsarix.app.ui.editor.DetailProjectionRow
import com.norsarix.reconciliation.RelationshipProjection

/** UI state of the node detail screen. */
data class NodeDetailUiState(
    val node: Item? = null,
    val details: List<DetailProjectionRow> = emptyList(),
    val relationships: RelationshipProjection? = null,
    val breadcrumbs: List<BreadcrumbItem> = emptyList(),
    val photos: List<Photo> = emptyList(),
    val children: List<Item> = emptyList(),
    val selectedChildIds: Set<String> = emptySet(),
    val types: List<NodeType> = emptyList(),
    val allowedTypes: List<NodeType> = emptyList(),
    val owners: List<Owner> = emptyList(),
    val inventoryName: String = "Inventory",
    val loading: Boolean = false,
    val error: String? = null,
    val showAddChildSheet: Boolean = false,
    val showCamera: Boolean = false,
    val showPhotoSource: Boolean = false,
    val showMenu: Boolean = false,
    // When non-null, the id of the photo shown full screen.
    val fullScreenPhotoId: String? = null,
    // True while a photo is being uploaded.
    val uploading: Boolean = false,
    val portraitSnapshot: PortraitSnapshot = PortraitSnapshot.Empty,
    val addItem: AddItemForm = AddItemForm(),
    val shotForChild: Boolean = false,
    val toast: String? = null,
)
