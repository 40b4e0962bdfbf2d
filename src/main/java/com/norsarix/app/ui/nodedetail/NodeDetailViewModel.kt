/*
 * Drives the detail screen for one item. It loads the item's details, relationships, path, photos
 * and children from the repository scoped to the selected inventory, and publishes them as one
 * NodeDetailUiState flow. Dialog work is handed to workflow objects. Move, relationships and
 * correction get callbacks that call loadAll, and a collector merges manual-add state back into
 * the ui state. Photo capture branches on shotForChild: child shots go to the manual-add workflow,
 * while shots for this node wait in a PortraitAttach until they are committed and uploaded. Every
 * ui state emission saves the child selection and reports an observation to the session.
 */
package com.norsarix.app.ui.nodedetail

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norsarix.app.data.model.Item
import com.norsarix.app.data.model.ItemUpdateRequest
import com.norsarix.app.data.repository.DataChangeNotifier
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.portrait.CropBox
import com.norsarix.app.portrait.PortraitAttach
import com.norsarix.app.portrait.PortraitSnapshot
import com.norsarix.app.session.NodeDetailObservation
import com.norsarix.app.session.session
import com.norsarix.app.telemetry.AnalyticsAddMethod
import com.norsarix.app.telemetry.AnalyticsEvent
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.ui.browse.MoveWorkflow
import com.norsarix.app.ui.components.ManualAddWorkflow
import com.norsarix.app.ui.correction.CorrectionWorkflow
import com.norsarix.app.ui.navigation.NodeDetailDestination
import com.norsarix.app.ui.relationships.RelationshipWorkflow
import com.norsarix.app.ui.userFacingError
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Builds the session observation, using the route nodeId until the node has loaded. It returns
 * null in the idle case, where there is no node, no error and no load running, and
 * SelectionObserver then skips the report. Adding by photo counts as true while a portrait shot is
 * pending or the add form holds a source shot. The whole-box flag prefers the pending portrait's
 * box over the add form's box.
 */
internal fun observation(state: NodeDetailUiState, nodeId: String): NodeDetailObservation? {
    val node = state.node
    if (node == null && state.error == null && !state.loading) return null
    return NodeDetailObservation(
        nodeId = node?.id ?: nodeId,
        nodeName = node?.name,
        nodeTypeId = node?.typeId,
        childCount = state.children.size,
        selectedCount = state.selectedChildIds.size,
        photoCount = state.photos.size,
        isLoading = state.loading,
        loadError = state.error,
        fullScreenOpen = state.fullScreenPhotoId != null,
        addingChildOpen = state.showAddChildSheet,
        shootingPhoto = state.showCamera,
        photoSourceOpen = state.showPhotoSource,
        menuOpen = state.showMenu,
        uploadingPhoto = state.uploading,
        addingItemByPhoto = state.portraitSnapshot is PortraitSnapshot.Pending || state.addItem.sourceShot != null,
        portraitBoxIsWhole = (state.portraitSnapshot as? PortraitSnapshot.Pending)?.boxIsWhole
            ?: state.addItem.box.isWhole,
    )
}

@HiltViewModel
class NodeDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    repository: InventorRepository,
    dataChangeNotifier: DataChangeNotifier,
    private val telemetry: ClientTelemetry,
) : ViewModel() {
    /**
     * Every repository call goes through this inventory-scoped view. The initialisers below write
     * this.repository so they get this field and not the unscoped constructor parameter of the
     * same name.
     */
    private val repository = repository.forSelectedInventory()
    internal val nodeId: String = NodeDetailDestination.target(savedStateHandle).itemId
    private val portrait = PortraitAttach()
    val manualAdd = ManualAddWorkflow(this.repository, savedStateHandle, viewModelScope, nodeId, telemetry = telemetry)

    /**
     * The key holds both the inventory id and the node id, so each node's selection is saved
     * separately for each inventory. The starting selection is restored from the ArrayList stored
     * under this key, or is empty.
     */
    internal val selectionKey = "child_selection:${this.repository.inventoryScope.inventoryId}:$nodeId"
    internal val _uiState =
        MutableStateFlow(NodeDetailUiState(selectedChildIds = savedStateHandle.get<ArrayList<String>>(selectionKey)?.toSet().orEmpty()))
    val uiState: StateFlow<NodeDetailUiState> = _uiState.asStateFlow()
    val move = MoveWorkflow(
        this.repository,
        savedStateHandle,
        viewModelScope,
        onChanged = {
            clearSelection()
            loadAll()
        },
    )
    val relationships = RelationshipWorkflow(
        this.repository,
        nodeId,
        savedStateHandle,
        viewModelScope,
        onChanged = ::loadAll,
    )
    val deletion = DeleteWorkflow(this.repository, nodeId, savedStateHandle, viewModelScope)
    val correction = CorrectionWorkflow(
        this.repository,
        savedStateHandle,
        viewModelScope,
        onChanged = ::loadAll,
    )

    /**
     * This init block comes after every property initialiser, so _uiState and all workflows
     * already exist when the collectors start and loadAll runs.
     */
    init {
        viewModelScope.launch { manualAdd.state.collect(ManualAddCollector(this@NodeDetailViewModel)) }
        // Every state emission rewrites the saved list (an ArrayList, a type the saved state can
        // store) and reports the state to the session.
        viewModelScope.launch { uiState.collect(SelectionObserver(savedStateHandle, this@NodeDetailViewModel)) }
        loadAll()
        viewModelScope.launch { observeDataChanges(dataChangeNotifier, this@NodeDetailViewModel) }
    }

    /**
     * The six required fetches run one after another. If any of them throws, the whole load stops:
     * loading is cleared, error is set to the exception message, and the earlier data stays in
     * place. The four optional fetches below fail on their own. Allowed types fall back to an
     * empty list, and types, owners and inventory name fall back to their previous values.
     */
    fun loadAll() {
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null) }
            try {
                val node = repository.getItem(nodeId)
                val details = repository.detailRows(nodeId)
                val relationships = repository.relationships(nodeId)
                val breadcrumbs = repository.getItemPath(nodeId)
                val photos = repository.getItemPhotos(nodeId)
                val children = repository.getItemChildren(nodeId)
                // This step needs node.typeId, so it must come after getItem.
                val allowed =
                    try {
                        repository.getAllowedChildren(node.typeId)
                    } catch (e: Exception) {
                        telemetry.handledException(e)
                        emptyList()
                    }
                val types =
                    try {
                        repository.getTypes()
                    } catch (e: Exception) {
                        telemetry.handledException(e)
                        _uiState.value.types
                    }
                val owners =
                    try {
                        repository.getOwners()
                    } catch (e: Exception) {
                        telemetry.handledException(e)
                        _uiState.value.owners
                    }
                val inventoryName =
                    try {
                        repository.currentInventory().name
                    } catch (e: Exception) {
                        telemetry.handledException(e)
                        _uiState.value.inventoryName
                    }
                // The selection is intersected with the new child ids. For example, a selection of
                // {a, b} with children [b, c] becomes {b}, so children that have gone from this
                // node drop out of the selection.
                _uiState.update {
                    it.copy(
                        node = node,
                        details = details,
                        relationships = relationships,
                        breadcrumbs = breadcrumbs,
                        photos = photos,
                        children = children,
                        selectedChildIds = it.selectedChildIds.intersect(children.map(Item::id).toSet()),
                        types = types,
                        allowedTypes = allowed,
                        owners = owners,
                        inventoryName = inventoryName,
                        loading = false,
                        error = null,
                    )
                }
            } catch (e: Exception) {
                telemetry.handledException(e)
                _uiState.update { it.copy(loading = false, error = e.message) }
            }
        }
    }

    /**
     * While the upload runs, the uploading flag is set. Both outcomes clear it and show a toast.
     * On failure, userFacingError chooses between the exception message and the fallback text.
     */
    fun uploadPhoto(file: File) {
        session.action("nodeDetail.uploadPhoto")
        viewModelScope.launch {
            _uiState.update { it.copy(uploading = true) }
            try {
                repository.uploadPhoto(nodeId, file)
                _uiState.update { it.copy(uploading = false, toast = "Photo added") }
            } catch (e: Exception) {
                telemetry.handledException(e)
                _uiState.update {
                    it.copy(
                        uploading = false,
                        toast = userFacingError(e.message, "Couldn't add that photo. Check your connection and try again."),
                    )
                }
            }
        }
    }

    /**
     * A failed delete goes to the screen's error field, not to a toast. A successful delete
     * changes no state here.
     */
    fun deletePhoto(photoId: String) {
        session.action("nodeDetail.deletePhoto", "photoId" to photoId)
        viewModelScope.launch {
            try {
                repository.deletePhoto(photoId)
            } catch (e: Exception) {
                telemetry.handledException(e)
                _uiState.update { it.copy(error = e.message) }
            }
        }
    }

    fun reorderPhotos(photoIds: List<String>) {
        session.action("nodeDetail.reorderPhotos", "count" to photoIds.size)
        viewModelScope.launch {
            try {
                // The list the repository returns replaces photos. If the call fails, photos is
                // left unchanged.
                val reordered = repository.reorderPhotos(nodeId, photoIds)
                _uiState.update { it.copy(photos = reordered) }
            } catch (e: Exception) {
                telemetry.handledException(e)
                // Only reported; the current photo order stays.
            }
        }
    }

    fun showFullScreenPhoto(photoId: String) {
        session.action("nodeDetail.showFullScreenPhoto", "photoId" to photoId)
        _uiState.update { it.copy(fullScreenPhotoId = photoId) }
    }

    fun dismissFullScreenPhoto() {
        session.action("nodeDetail.dismissFullScreenPhoto")
        _uiState.update { it.copy(fullScreenPhotoId = null) }
    }

    fun showPhotoSource(forChild: Boolean = false) {
        session.action("nodeDetail.showPhotoSource", "forChild" to forChild)
        _uiState.update { it.copy(showPhotoSource = true, showMenu = false, shotForChild = forChild) }
    }

    fun dismissPhotoSource() {
        session.action("nodeDetail.dismissPhotoSource")
        _uiState.update { it.copy(showPhotoSource = false) }
    }

    /**
     * The default reads shotForChild when the call is made, so a camera opened from the photo
     * source keeps the target that showPhotoSource recorded.
     */
    fun showCamera(forChild: Boolean = _uiState.value.shotForChild) {
        telemetry.analytics(AnalyticsEvent.AddMethod(AnalyticsAddMethod.PHOTOGRAPH))
        session.action("nodeDetail.showCamera", "forChild" to forChild)
        _uiState.update { it.copy(showCamera = true, showPhotoSource = false, shotForChild = forChild) }
    }

    fun dismissCamera() {
        session.action("nodeDetail.dismissCamera")
        _uiState.update { it.copy(showCamera = false) }
    }

    /**
     * This only closes the photo source and records which target the picked image is for.
     */
    fun prepareGallery(forChild: Boolean) {
        telemetry.analytics(AnalyticsEvent.AddMethod(AnalyticsAddMethod.GALLERY))
        session.action("nodeDetail.prepareGallery", "forChild" to forChild)
        _uiState.update { it.copy(showPhotoSource = false, shotForChild = forChild) }
    }

    /**
     * Where the shot goes depends on who started the capture: a child shot goes to the add form,
     * and a shot for this node waits in the crop until addThisPhoto uploads it.
     */
    fun setShot(file: File) {
        // The target is read before any state changes. showPhotoSource, showCamera,
        // prepareGallery, showAddChild and retakeChild must have set it first.
        val forChild = _uiState.value.shotForChild
        session.action("nodeDetail.setShot", "forChild" to forChild)
        if (forChild) {
            manualAdd.shot(file)
            _uiState.update { it.copy(showCamera = false, showPhotoSource = false) }
        } else {
            portrait.setShot(file)
            _uiState.update {
                it.copy(
                    showCamera = false,
                    showPhotoSource = false,
                    portraitSnapshot = portrait.snapshot(),
                )
            }
        }
    }

    /**
     * A session action is logged only when the snapshot actually changes, so repeating the same
     * box logs nothing. The whole flag reports false when the snapshot is not Pending. The ui
     * state is updated in every case.
     */
    fun setBox(box: CropBox) {
        val old = portrait.snapshot()
        portrait.setBox(box)
        val now = portrait.snapshot()
        if (old != now) {
            val pending = now as? PortraitSnapshot.Pending
            session.action("nodeDetail.setBox", "whole" to (pending?.boxIsWhole ?: false))
        }
        _uiState.update { it.copy(portraitSnapshot = now) }
    }

    fun setChildBox(box: CropBox) = manualAdd.crop(box)

    fun clearShot() {
        session.action("nodeDetail.clearShot")
        portrait.clearShot()
        _uiState.update { it.copy(portraitSnapshot = portrait.snapshot()) }
    }

    /**
     * This reopens the photo source for whichever target shotForChild currently names. retakeChild
     * below always switches the target to the child.
     */
    fun retake() {
        session.action("nodeDetail.retake")
        if (_uiState.value.shotForChild) {
            // For a child, drop the shot held by the add form.
            manualAdd.removeShot()
            _uiState.update { it.copy(showPhotoSource = true) }
        } else {
            portrait.clearShot()
            _uiState.update { it.copy(showPhotoSource = true, portraitSnapshot = portrait.snapshot()) }
        }
    }

    fun retakeChild() {
        session.action("nodeDetail.retakeChild")
        manualAdd.removeShot()
        _uiState.update { it.copy(showPhotoSource = true, shotForChild = true) }
    }

    /**
     * If commit returns null, nothing happens. Otherwise the cleared snapshot is published before
     * the upload starts.
     */
    fun addThisPhoto() {
        session.action("nodeDetail.addPhoto")
        val photo = portrait.commit() ?: return
        _uiState.update { it.copy(portraitSnapshot = portrait.snapshot()) }
        uploadPhoto(photo)
    }

    fun consumeToast() = _uiState.update { it.copy(toast = null) }

    fun showMenu() {
        session.action("nodeDetail.showMenu")
        _uiState.update { it.copy(showMenu = true) }
    }

    fun dismissMenu() = _uiState.update { it.copy(showMenu = false) }

    /**
     * The menu is closed before the deletion workflow opens its dialog.
     */
    fun showDeleteConfirm() {
        session.action("nodeDetail.showDeleteConfirm")
        _uiState.update { it.copy(showMenu = false) }
        deletion.open()
    }

    /**
     * Setting shotForChild here routes any photo taken from the add form to the manual-add
     * workflow.
     */
    fun showAddChild() {
        _uiState.update { it.copy(showMenu = false, shotForChild = true) }
        manualAdd.open()
    }

    fun dismissAddChild() = manualAdd.hide()

    fun setChildName(name: String) = manualAdd.change { it.copy(name = name) }

    fun setChildType(typeId: String) = manualAdd.change { it.copy(typeId = typeId) }

    fun setChildDescription(description: String) = manualAdd.change { it.copy(description = description) }

    fun setChildOwner(ownerId: String) = manualAdd.change { it.copy(ownerId = ownerId) }

    /**
     * On success no local state changes here. On failure the user sees a toast.
     */
    fun setOwner(ownerId: String) {
        session.action("nodeDetail.setOwner", "ownerId" to ownerId)
        viewModelScope.launch {
            try {
                repository.updateItem(nodeId, ItemUpdateRequest(ownerId = ownerId))
            } catch (e: Exception) {
                telemetry.handledException(e)
                _uiState.update { it.copy(toast = userFacingError(e.message, "Couldn't change Owner.")) }
            }
        }
    }

    fun createChild() = manualAdd.save()

    /**
     * Ids that are not among the loaded children are ignored, so the selection only ever holds
     * current children. Calling this twice with the same id adds it and then removes it.
     */
    fun toggleChildSelection(itemId: String) {
        if (_uiState.value.children.none { it.id == itemId }) return
        session.action("nodeDetail.toggleMoveSelection")
        _uiState.update {
            it.copy(
                selectedChildIds =
                    if (it.selectedChildIds.contains(itemId)) {
                        it.selectedChildIds - itemId
                    } else {
                        it.selectedChildIds + itemId
                    },
            )
        }
    }

    fun clearSelection() {
        session.action("nodeDetail.clearMoveSelection")
        _uiState.update { it.copy(selectedChildIds = emptySet()) }
    }

    /**
     * Sorting gives the move workflow a stable order that does not depend on how the set iterates.
     */
    fun moveSelected() {
        if (_uiState.value.selectedChildIds.isNotEmpty()) {
            move.open(_uiState.value.selectedChildIds.sorted())
        }
    }

    /**
     * This moves the open node itself, not its children.
     */
    fun moveItem() {
        dismissMenu()
        move.open(listOf(nodeId))
    }

    fun dismissError() = _uiState.update { it.copy(error = null) }

    fun photoUrl(photoId: String) = repository.photoUrl(photoId)

    /**
     * Returns null when the child has no primary photo.
     */
    fun childThumbnailUrl(node: Item) = node.primaryPhotoId?.let(repository::photoUrl)

    /**
     * Worked example: with photos [p1, p2, p3], movePhoto(p3, -1) finds idx 2 and newIdx 1.
     * Removing p3 leaves [p1, p2], and inserting it at 1 gives [p1, p3, p2]. An unknown id, or a
     * target outside the list, returns without calling reorderPhotos.
     */
    fun movePhoto(
        photoId: String,
        direction: Int,
    ) {
        val photos = _uiState.value.photos
        val idx = photos.indexOfFirst { it.id == photoId }
        if (idx < 0) return
        val newIdx = idx + direction
        if (newIdx < 0 || newIdx >= photos.size) return
        val newIds = photos.map { it.id }.toMutableList()
        newIds.removeAt(idx)
        newIds.add(newIdx, photoId)
        reorderPhotos(newIds)
    }
}
