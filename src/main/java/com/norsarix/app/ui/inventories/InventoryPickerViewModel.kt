/*
 * Drives a screen for picking, creating, renaming and cloning inventories on top of an
 * InventoryCatalog, whose state it passes through unchanged. It keeps two pieces of UI state of
 * its own: the editor draft, which moves through a creation wizard using a step and a history
 * stack, and the id of the inventory under clone review. At start-up it begins a catalog session,
 * follows catalog changes, and forwards each catalog snapshot and each clone-review change to
 * session.state. It then refreshes and reopens any pending creation. Catalog mutations run in the
 * actions scope, so prepareForErasure can cancel and await them while the observers keep running.
 */
package com.norsarix.app.ui.inventories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewModelScope
import com.norsarix.app.data.model.Inventory
import com.norsarix.app.data.model.InventoryStorage
import com.norsarix.app.data.repository.InventoryCatalog
import com.norsarix.app.data.repository.InventoryCatalogState
import com.norsarix.app.data.repository.InventoryScope
import com.norsarix.app.session.InventoriesObservation
import com.norsarix.app.session.InventoryCloneObservation
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import javax.inject.Inject

@HiltViewModel
class InventoryPickerViewModel @Inject constructor(
    private val catalog: InventoryCatalog,
) : ViewModel() {
    /**
     * The owner is paired with the scope it was built for, and navigationOwner compares against
     * navigationScope to decide whether to rebuild it.
     */
    private var navigationOwner: ViewModelStoreOwner? = null
    private var navigationScope: InventoryScope? = null

    /**
     * Clears the navigation store together with this ViewModel, so the ViewModels it holds do not
     * outlive it.
     */
    override fun onCleared() {
        clearNavigation()
    }

    /**
     * Every saving and loading guard below reads the current value of this flow.
     */
    val state: StateFlow<InventoryCatalogState> = catalog.state

    /**
     * Null means no editor is open. save sets it back to null only after catalog.save returns
     * true.
     */
    private val mutableEditor = MutableStateFlow<InventoryEditor?>(null)
    val editor: StateFlow<InventoryEditor?> = mutableEditor.asStateFlow()
    /**
     * Holds the id of the inventory under review, or null. closeClone and confirmClone act only
     * when they are given this same id.
     */
    private val mutableCloneReview = MutableStateFlow<String?>(null)
    val cloneReview: StateFlow<String?> = mutableCloneReview.asStateFlow()

    // User-triggered work runs under its own supervisor so it can be cancelled without the observers.
    private val actions = CoroutineScope(
        viewModelScope.coroutineContext + SupervisorJob(viewModelScope.coroutineContext[Job]),
    )

    init {
        catalog.beginSession()
        viewModelScope.launch { catalog.followChanges() }
        viewModelScope.launch {
            state.collect { snapshot ->
                session.state(
                    InventoriesObservation(
                        source = snapshot.source,
                        selectedInventoryId = snapshot.selected?.id,
                        inventories = snapshot.inventories.size,
                        loading = snapshot.loading,
                        saving = snapshot.saving,
                        clonePending = snapshot.pendingClone != null,
                        readFailure = snapshot.error?.name,
                        mutationFailure = snapshot.mutationError?.name,
                    ),
                )
            }
        }
        viewModelScope.launch {
            cloneReview.collect { session.state(InventoryCloneObservation(it != null)) }
        }
        // The refresh is awaited before pendingCreation is checked, so create builds its
        // Review-step editor from refreshed state.
        viewModelScope.launch {
            catalog.refresh()
            if (state.value.pendingCreation != null) create()
        }
    }

    /** Returns a store owner that is replaced whenever the scope changes. */
    fun navigationOwner(scope: InventoryScope?): ViewModelStoreOwner {
        // Example: two calls with scope A return the same owner. A later call with scope B clears
        // A's store and builds a new owner. Repeated calls with a null scope also keep the same
        // owner once it exists.
        if (navigationOwner == null || navigationScope != scope) {
            clearNavigation()
            navigationScope = scope
            navigationOwner = object : ViewModelStoreOwner {
                override val viewModelStore = ViewModelStore()
            }
        }
        return checkNotNull(navigationOwner)
    }

    fun clearNavigation() {
        // Clearing a ViewModelStore clears every ViewModel it holds.
        navigationOwner?.viewModelStore?.clear()
        navigationOwner = null
        navigationScope = null
    }

    /** Cancels and awaits pending actions, then drops cloud edits and the clone review. */
    suspend fun prepareForErasure() {
        catalog.beginSession()
        clearNavigation()
        // Only the children of the actions SupervisorJob are cancelled, so the observers on
        // viewModelScope survive. joinAll waits until the cancelled jobs have finished.
        checkNotNull(actions.coroutineContext[Job]).children.toList()
            .onEach(Job::cancel)
            .joinAll()

        val storedEditor = editor.value
        // An editor with Local storage is kept. Only a Cloud draft is dropped.
        if (storedEditor?.storage == InventoryStorage.Cloud) mutableEditor.value = null
        mutableCloneReview.value = null
    }

    fun refresh() {
        session.action("inventories.refresh")
        // The action is recorded even when the refresh is skipped because a save or load is
        // already running.
        if (!state.value.saving && !state.value.loading) actions.launch { catalog.refresh() }
    }

    fun create() {
        session.action("inventories.create")
        catalog.clearMutationError()
        val pendingCreation = state.value.pendingCreation
        // With no pending creation this opens a blank editor, Cloud if cloudCreationAvailable and
        // Local otherwise. With a pending creation it opens a prefilled editor at the Review step,
        // and key lists missing from the setup fall back to the preset. Example: kinds a
        // (canContain) and b give retained {a, b} and containers {a}.
        mutableEditor.value = if (pendingCreation == null) {
            InventoryEditor(
                storage = if (state.value.cloudCreationAvailable) InventoryStorage.Cloud else InventoryStorage.Local,
            )
        } else {
            InventoryEditor(
                name = pendingCreation.request.name,
                preset = pendingCreation.preset,
                retained = pendingCreation.request.setup?.retainedKindKeys?.toSet()
                    ?: pendingCreation.preset.kinds.map { it.key }.toSet(),
                containers = pendingCreation.request.setup?.containerKindKeys?.toSet()
                    ?: pendingCreation.preset.kinds.filter { it.canContain }.map { it.key }.toSet(),
                step = CreationStep.Review,
                customized = pendingCreation.request.setup?.let {
                    // Customized is on only when the setup supplied explicit key lists.
                    it.retainedKindKeys != null || it.containerKindKeys != null
                } ?: false,
                storage = pendingCreation.location.storage,
            )
        }
    }

    fun rename(inventory: Inventory) {
        session.action("inventories.rename", "inventoryId" to inventory.id)
        catalog.clearMutationError()
        // A non-null inventoryId keeps this editor editable even while a pendingCreation exists. A
        // missing storage falls back to Local.
        mutableEditor.value = InventoryEditor(
            inventoryId = inventory.id,
            name = inventory.name,
            storage = inventory.storage ?: InventoryStorage.Local,
        )
    }

    /**
     * False while saving. Also false for a new-inventory editor while a pendingCreation exists, so
     * that prefilled draft can only be saved or dismissed.
     */
    private val editable: Boolean
        get() = !state.value.saving &&
            (editor.value?.inventoryId != null || state.value.pendingCreation == null)

    fun setName(name: String) {
        if (editable) mutableEditor.value = editor.value?.copy(name = name)
    }

    /** Applies [change] to the open editor, as long as it can be edited. */
    fun updateDraft(change: (InventoryEditor) -> InventoryEditor) {
        if (editable) mutableEditor.value = editor.value?.let(change)
    }

    fun setStorage(storage: InventoryStorage) {
        // Local is always allowed. Cloud is allowed only when cloudCreationAvailable.
        val available = storage == InventoryStorage.Local || state.value.cloudCreationAvailable
        if (editable && available) {
            session.action("inventories.creation.storage", "storage" to storage.wire)
            mutableEditor.value = editor.value?.copy(storage = storage)
        }
    }

    fun choosePreset(id: String) {
        if (!editable) return
        // An unknown preset id leaves the editor unchanged.
        val preset = state.value.presets.firstOrNull { it.id == id } ?: return
        mutableEditor.value = editor.value?.copy(
            preset = preset,
            retained = preset.kinds.map { it.key }.toSet(),
            containers = preset.kinds.filter { it.canContain }.map { it.key }.toSet(),
            customized = false,
        )
        // The selections and customized are reset first. moveTo then pushes the step being left
        // onto history.
        moveTo(CreationStep.Preview)
    }

    fun skipSetup() {
        if (!editable) return
        choosePreset("general")
        // The history is replaced with just Choose, so going back from Review returns to Choose
        // rather than Preview. This line runs even if no "general" preset exists.
        mutableEditor.value = editor.value?.copy(step = CreationStep.Review, history = listOf(CreationStep.Choose))
    }

    fun customize() {
        if (editable) {
            mutableEditor.value = editor.value?.copy(customized = true)
            moveTo(CreationStep.Categories)
        }
    }

    /**
     * Jumps straight to Review, skipping the Categories and Containers steps.
     */
    fun useSetup() = moveTo(CreationStep.Review)

    fun continueCreation() {
        // Categories leads to Containers. Every other step leads to Review.
        moveTo(if (editor.value?.step == CreationStep.Categories) CreationStep.Containers else CreationStep.Review)
    }

    private fun moveTo(step: CreationStep) {
        if (!editable) return
        val current = editor.value ?: return
        // Example: going from Choose to Preview gives history [Choose]. Going on from Preview to
        // Categories gives [Choose, Preview].
        mutableEditor.value = current.copy(step = step, history = current.history + current.step)
    }

    fun backCreation() {
        if (!editable) return
        val current = editor.value ?: return
        // With an empty history, going back does nothing.
        val previous = current.history.lastOrNull() ?: return
        mutableEditor.value = current.copy(step = previous, history = current.history.dropLast(1))
    }

    fun toggleKind(key: String) {
        if (!editable) return
        val current = editor.value ?: return
        val preset = current.preset ?: return
        val kind = preset.kinds.firstOrNull { it.key == key } ?: return
        // Catch-all kinds cannot be toggled out of the retained set.
        if (kind.isCatchAll) return
        mutableEditor.value = current.copy(
            retained = if (key in current.retained) current.retained - key else current.retained + key,
        )
    }

    fun toggleContainer(key: String) {
        if (!editable) return
        val current = editor.value ?: return
        // A kind can be made a container only while it is retained.
        if (key !in current.retained) return
        mutableEditor.value = current.copy(
            containers = if (key in current.containers) current.containers - key else current.containers + key,
        )
    }

    fun dismissEditor() {
        // While saving, the editor stays open and the mutation error is kept.
        if (!state.value.saving) {
            mutableEditor.value = null
            catalog.clearMutationError()
        }
    }

    fun save() {
        val current = editor.value ?: return
        session.action("inventories.save", "inventoryId" to current.inventoryId)
        if (state.value.saving) return // Ignore redundant activation while the catalogue is saving.
        // The save uses the draft as captured at the moment of the call, so later edits do not
        // affect it. If catalog.save returns false, the editor stays open.
        actions.launch {
            if (catalog.save(current.name, current.inventoryId, current.setup, current.storage)) {
                mutableEditor.value = null
            }
        }
    }

    fun select(id: String, onSelected: () -> Unit) {
        session.action("inventories.select", "inventoryId" to id)
        if (state.value.saving) return
        // onSelected runs only when catalog.select returns true. Because the call runs in actions,
        // prepareForErasure can cancel it.
        actions.launch { if (catalog.select(id)) onSelected() }
    }

    /** Opens the clone review, preferring an already pending clone over the given id. */
    fun reviewClone(id: String) {
        // Unlike refresh, nothing is recorded when the guard skips the call.
        if (state.value.saving || state.value.loading) return
        session.action("inventories.clone.review")
        catalog.clearMutationError()
        // Example: if the pending clone is for "x" and this is called with "y", the review opens
        // for "x".
        mutableCloneReview.value = state.value.pendingClone?.inventoryId ?: id
    }

    fun closeClone(inventoryId: String) {
        // A close request for an inventory other than the one under review is ignored.
        if (!state.value.saving && cloneReview.value == inventoryId) {
            session.action("inventories.clone.close")
            mutableCloneReview.value = null
            catalog.clearMutationError()
        }
    }

    fun confirmClone(inventoryId: String, onSelected: () -> Unit) {
        if (state.value.saving || cloneReview.value != inventoryId) return
        session.action("inventories.clone.confirm")
        actions.launch {
            // On failure the review stays open and onSelected is not called.
            if (catalog.cloneToDevice(inventoryId)) {
                mutableCloneReview.value = null
                onSelected()
            }
        }
    }
}
