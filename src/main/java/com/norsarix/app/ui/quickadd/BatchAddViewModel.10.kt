package com.norsarix.app.ui.quickadd

import androidx.lifecycle.ViewModel
import com.norsarix.app.ai.AddItemFields
import com.norsarix.app.ai.RetainedAddDraft
import com.norsarix.app.batch.BatchShot
import com.norsarix.app.batch.ParentCandidate
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.portrait.CropBox
import com.norsarix.app.session.session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class BatchAddViewModel(
    private val repository: InventorRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(BatchAddUiState())
    val uiState: StateFlow<BatchAddUiState> = _uiState.asStateFlow()

    private var parentId: String? = null

    /** The add-item draft fields for one shot. */
    private fun shotFields(draft: RetainedAddDraft, shot: BatchShot): AddItemFields =
        draft.item.fields.copy(
            name = shot.name,
            manufacturerOrArtist = shot.description,
            typeId = shot.typeId,
            parentId = shot.parentId,
        )

    /** The crop box for one shot, defaulting to the whole photo. */
    private fun shotCrop(shot: BatchShot): CropBox = shot.box ?: CropBox.WHOLE

    /**
     * Builds the filing-location list for the parent picker: the inventory
     * root first, then a depth-first walk of the items.
     *
     * Allowed-child rules are cached per type, so they are fetched once per
     * distinct type in the tree rather than once per node.
     */
    private suspend fun loadParents() {
        try {
            val labels = repository.getTypes().associate { it.id to it.label }
            val allowedByType = mutableMapOf<String, Set<String>>()
            /** Best-effort allowed-child lookup; falls back to an empty set. */
            suspend fun allowedChildren(typeId: String): Set<String> =
                allowedByType.getOrPut(typeId) {
                    // getOrPut also stores the empty fallback, so a type whose rules failed is not
                    // retried and its items allow no child types.
                    try {
                        repository.getAllowedChildren(typeId).map { it.id }.toSet()
                    } catch (error: Exception) {
                        session.action("batchAdd.parentRulesUnavailable")
                        emptySet()
                    }
                }
            val candidates = mutableListOf<ParentCandidate>()
            val inventory = repository.currentInventory()
            // If root rules fail, the root is still listed, with no allowed child types.
            val rootAllowed = try {
                repository.getAllowedAtRoot().map { it.id }.toSet()
            } catch (error: Exception) {
                session.action("batchAdd.rootRulesUnavailable")
                emptySet()
            }
            // The root's null id is the same value walk passes to getItems for top-level items.
            candidates += ParentCandidate(
                id = null,
                name = inventory.name,
                typeLabel = "",
                path = inventory.name,
                depth = 0,
                allowedChildTypeIds = rootAllowed,
            )

            suspend fun walk(parent: String?, prefix: String, depth: Int) {
                for (node in repository.getItems(parent)) {
                    // Paths join ancestor names with " / ", e.g. "Garage / Shelf / Box" two levels
                    // down.
                    val path = if (prefix.isBlank()) node.name else "$prefix / ${node.name}"
                    // A type id with no label shows the raw id.
                    candidates += ParentCandidate(
                        id = node.id,
                        name = node.name,
                        typeLabel = labels[node.typeId] ?: node.typeId,
                        path = path,
                        depth = depth,
                        allowedChildTypeIds = allowedChildren(node.typeId),
                    )
                    // Recursing right after adding a node keeps its descendants directly after it
                    // in the list.
                    walk(node.id, path, depth + 1)
                }
            }

            // Depth starts at 1 because the root entry is depth 0. The blank prefix makes
            // top-level paths just the item name, without the inventory name.
            walk(parent = null, prefix = "", depth = 1)
            _uiState.update { it.copy(parents = candidates) }
        } catch (error: Exception) {
            // Any other failure (types, inventory or items) skips the update above, so partial
            // candidates are dropped and the previous parents list stays.
            _uiState.update {
                it.copy(screenError = "Couldn't load filing locations. Reopen Batch to retry.")
            }
        }
    }
}
