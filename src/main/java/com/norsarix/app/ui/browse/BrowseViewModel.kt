/*
 * Holds the browse screen's state for the selected Inventory in one StateFlow. It loads top-level
 * items, items needing a location, types and owners, and runs a separate, cancellable search. The
 * manual-add workflow's state is copied into that StateFlow, and the callback given to
 * MoveWorkflow clears the selection and reloads. Selected ids are saved to SavedStateHandle under
 * a key for each Inventory, restored at construction, and pruned after each load. load runs once
 * at init and again on every DataChangeNotifier change.
 */
package com.norsarix.app.ui.browse

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.norsarix.app.data.model.Item
import com.norsarix.app.data.repository.DataChangeNotifier
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.portrait.CropBox
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import com.norsarix.app.telemetry.AnalyticsAddMethod
import com.norsarix.app.telemetry.AnalyticsEvent
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.ui.components.AddItemForm
import com.norsarix.app.ui.components.ManualAddWorkflow
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

@HiltViewModel
class BrowseViewModel @Inject constructor(
    repository: InventorRepository,
    dataChangeNotifier: DataChangeNotifier,
    private val savedState: SavedStateHandle = SavedStateHandle(),
    private val telemetry: ClientTelemetry,
) : ViewModel() {
    private val repository = repository.forSelectedInventory()
    /**
     * The key includes the inventory id, so a saved selection is restored only for the same
     * Inventory.
     */
    private val selectionKey = "browse_selection:${this.repository.inventoryScope.inventoryId}"
    private val _uiState = MutableStateFlow(
        BrowseUiState(
            selectedIds = savedState.get<ArrayList<String>>(selectionKey)?.toSet().orEmpty(),
        ),
    )
    val uiState: StateFlow<BrowseUiState> = _uiState.asStateFlow()
    /**
     * Each new search and endSearch cancel the previous job, so a slower older search cannot
     * overwrite newer results.
     */
    private var searchJob: Job? = null
    val manualAdd = ManualAddWorkflow(this.repository, savedState, viewModelScope, telemetry = telemetry)
    val move = MoveWorkflow(this.repository, savedState, viewModelScope) {
        clearSelection()
        load()
    }

    init {
        viewModelScope.launch {
            // add.form falls back to a blank form. An empty owners list keeps the owners already
            // loaded. The error falls back from the workflow's error, to the form's error, to the
            // current error, so a clean add state does not clear a load error.
            manualAdd.state.collect { add ->
                _uiState.update {
                    it.copy(
                        showAddDialog = add.visible,
                        addItem = add.form ?: AddItemForm(),
                        allowedRootTypes = add.types,
                        owners = add.owners.ifEmpty { it.owners },
                        error = add.error ?: add.form?.error ?: it.error,
                    )
                }
            }
        }
        viewModelScope.launch {
            // Every emission, including the first, rewrites the saved selection and reports a
            // snapshot to the session. The saved list therefore always matches the latest
            // selectedIds.
            uiState.collect { state ->
                savedState[selectionKey] = ArrayList(state.selectedIds)
                session.state(state.observation())
            }
        }
        load()
        viewModelScope.launch {
            dataChangeNotifier.changes.collect { load() }
        }
    }

    fun load() {
        viewModelScope.launch {
            // isLoading is set only while no nodes are shown, so a reload over existing data does
            // not show the initial loading state.
            _uiState.update { it.copy(isLoading = it.nodes.isEmpty(), error = null) }
            try {
                val inventory = repository.currentInventory()
                val nodes = repository.getItems(null)
                val needsLocation = repository.getItemsNeedingLocation()
                // Types and owners keep their last known values when they fail to load.
                val types = try {
                    repository.getTypes()
                } catch (error: Exception) {
                    telemetry.handledException(error)
                    _uiState.value.types
                }
                // Like types, owners fall back to the last loaded list when this call fails.
                val owners = try {
                    repository.getOwners()
                } catch (error: Exception) {
                    telemetry.handledException(error)
                    _uiState.value.owners
                }
                // The selection is intersected with the loaded ids, so items that have disappeared
                // drop out. For example, selected {a, b} with loaded nodes a and c leaves {a}.
                _uiState.update {
                    it.copy(
                        inventoryName = inventory.name,
                        nodes = nodes,
                        needsLocation = needsLocation,
                        types = types,
                        owners = owners,
                        isLoading = false,
                        selectedIds = it.selectedIds.intersect(nodes.map { node -> node.id }.toSet()),
                    )
                }
                // The active search is run again so its results reflect the data just loaded.
                refreshSearchResults()
            } catch (error: Exception) {
                // If loading the inventory, items or needsLocation fails, the previous nodes stay
                // and only the error message is shown.
                telemetry.handledException(error)
                _uiState.update { it.copy(isLoading = false, error = error.message) }
            }
        }
    }

    fun refresh() {
        session.action("browse.refresh")
        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true, error = null) }
            // yield suspends once, so other coroutines, such as uiState collectors, can run after
            // isRefreshing is set and before the repository calls start.
            yield()

            // Unlike load, refresh leaves types and owners untouched.
            try {
                val inventory = repository.currentInventory()
                val nodes = repository.getItems(null)
                val needsLocation = repository.getItemsNeedingLocation()
                _uiState.update {
                    it.copy(
                        inventoryName = inventory.name,
                        nodes = nodes,
                        needsLocation = needsLocation,
                        isRefreshing = false,
                        selectedIds = it.selectedIds.intersect(nodes.map { node -> node.id }.toSet()),
                    )
                }
                refreshSearchResults()
            } catch (error: Exception) {
                telemetry.handledException(error)
                _uiState.update { it.copy(isRefreshing = false, error = error.message) }
            }
        }
    }

    fun updateSearch(search: BrowseSearchState) {
        session.action(
            "browse.search",
            "active" to search.active,
            "queryLength" to search.query.length,
            "kindFilters" to search.kindIds.size,
            "ownerFilters" to search.ownerIds.size,
        )
        // Turning search on clears the selection, and toggleSelection ignores taps while search is
        // active.
        _uiState.update {
            it.copy(
                search = search,
                selectedIds = if (search.active) emptySet() else it.selectedIds,
            )
        }
        refreshSearchResults()
    }

    fun refreshSearchResults() {
        val search = _uiState.value.search
        // The old job is cancelled before the active check, so turning search off also stops a
        // pending search.
        searchJob?.cancel()
        if (!search.active) {
            _uiState.update { it.copy(searchResults = null, isSearching = false, searchError = null) }
            return
        }

        // While searching, searchResults is an empty list rather than null; null means search is
        // off.
        _uiState.update {
            it.copy(
                isSearching = true,
                searchResults = emptyList(),
                searchError = null,
            )
        }
        // Search criteria are read before launching, so later changes to the search state go to a
        // new job.
        searchJob = viewModelScope.launch {
            try {
                val results = repository.searchInventory(
                    query = search.query,
                    kindIds = search.kindIds.toList(),
                    ownerIds = search.ownerIds.toList(),
                )
                _uiState.update {
                    it.copy(
                        isSearching = false,
                        searchResults = results,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                telemetry.handledException(error)
                // If the exception has no message, the fixed text is shown instead.
                _uiState.update {
                    it.copy(
                        isSearching = false,
                        searchError = error.message ?: "Couldn't search this Inventory.",
                    )
                }
            }
        }
    }

    fun showAddDialog() = manualAdd.open()

    fun dismissAddDialog() {
        manualAdd.hide()
        // Closing the add dialog also closes the camera and the photo-source dialog.
        _uiState.update { it.copy(showCamera = false, showSourceDialog = false) }
    }

    fun setAddName(name: String) = manualAdd.change { it.copy(name = name) }

    fun setAddType(typeId: String) = manualAdd.change { it.copy(typeId = typeId) }

    fun setAddDescription(description: String) =
        manualAdd.change { it.copy(description = description) }

    fun setAddOwner(ownerId: String) = manualAdd.change { it.copy(ownerId = ownerId) }

    fun showPhotoSource() {
        session.action("browse.showPhotoSource")
        _uiState.update { it.copy(showSourceDialog = true) }
    }

    fun dismissPhotoSource() {
        session.action("browse.dismissPhotoSource")
        _uiState.update { it.copy(showSourceDialog = false) }
    }

    fun showCamera() {
        telemetry.analytics(AnalyticsEvent.AddMethod(AnalyticsAddMethod.PHOTOGRAPH))
        session.action("browse.showCamera")
        _uiState.update { it.copy(showSourceDialog = false, showCamera = true) }
    }

    fun prepareGallery() {
        telemetry.analytics(AnalyticsEvent.AddMethod(AnalyticsAddMethod.GALLERY))
        // The gallery choice only logs analytics and closes the source dialog.
        dismissPhotoSource()
    }

    fun dismissCamera() {
        session.action("browse.dismissCamera")
        _uiState.update { it.copy(showCamera = false) }
    }

    fun setShot(file: File) {
        manualAdd.shot(file)
        // A captured shot closes both the camera and the source dialog.
        _uiState.update { it.copy(showCamera = false, showSourceDialog = false) }
    }

    fun setBox(box: CropBox) = manualAdd.crop(box)

    fun retake() {
        manualAdd.removeShot()
        // After the shot is removed, the source dialog opens again to pick a new photo.
        _uiState.update { it.copy(showSourceDialog = true) }
    }

    fun consumeToast() = _uiState.update { it.copy(toast = null) }

    fun createRootItem() = manualAdd.save()

    fun toggleSelection(itemId: String) {
        // Only ids among the loaded top-level nodes can be toggled, and nothing can be toggled
        // while a search is active.
        if (_uiState.value.search.active) return
        if (_uiState.value.nodes.none { it.id == itemId }) return
        session.action("browse.toggleMoveSelection")
        _uiState.update {
            it.copy(
                selectedIds = if (itemId in it.selectedIds) it.selectedIds - itemId else it.selectedIds + itemId,
            )
        }
    }

    fun clearSelection() {
        session.action("browse.clearMoveSelection")
        _uiState.update { it.copy(selectedIds = emptySet()) }
    }

    fun moveSelected() {
        if (_uiState.value.selectedIds.isNotEmpty()) {
            // The ids are sorted so the move workflow receives them in a fixed order.
            move.open(_uiState.value.selectedIds.sorted())
        }
    }

    /** Moves one Item together with everything filed inside it. */
    fun moveSubtree(itemId: String) = move.open(listOf(itemId))

    fun showAllLocations() {
        session.action("browse.viewAll")
        endSearch()
    }

    fun endSearch() {
        searchJob?.cancel()
        // The default BrowseSearchState turns search off. The selection cleared when search
        // started is not restored.
        _uiState.update {
            it.copy(
                search = BrowseSearchState(),
                searchResults = null,
                searchError = null,
                isSearching = false,
            )
        }
    }

    /**
     * Returns null when the item has no primary photo.
     */
    fun thumbnailUrl(node: Item): String? = node.primaryPhotoId?.let(repository::photoUrl)
}
