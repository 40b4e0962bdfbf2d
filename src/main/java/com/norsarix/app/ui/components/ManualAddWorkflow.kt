/*
 * Runs one manual Add draft from opening through photo, crop, field edits, an optional filing
 * review (the correction) and save or discard, publishing everything as a StateFlow of
 * ManualAddState. One-shot actions go through work(), which refuses to start while another action
 * is busy or retention writes are pending. Form edits go through enqueueRetention, which counts
 * them in pendingWrites and writes them one at a time behind a Mutex. The draft handle and its
 * visibility are kept in ManualAddSavedState, so init can reload the draft, and most actions end
 * in load() or clear().
 */
package com.norsarix.app.ui.components

import androidx.lifecycle.SavedStateHandle
import com.norsarix.app.ai.AddCorrectionMapping
import com.norsarix.app.ai.AddItemFields
import com.norsarix.app.ai.RetainedAddDraft
import com.norsarix.app.data.model.RetainedAddFlow
import com.norsarix.app.data.model.RetainedAddTarget
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.portrait.CropBox
import com.norsarix.app.portrait.InventoryPhotoInputs
import com.norsarix.app.session.session
import com.norsarix.app.telemetry.AnalyticsAddMethod
import com.norsarix.app.telemetry.AnalyticsEvent
import com.norsarix.app.telemetry.AnalyticsFunnelStep
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.storage.Store
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Continuous manual Add lifecycle: open draft, crop, file, refine, save. */
class ManualAddWorkflow(
    private val repository: InventorRepository,
    savedState: SavedStateHandle,
    private val scope: CoroutineScope,
    private val parentId: String? = null,
    private val resumeHandle: String? = null,
    private val telemetry: ClientTelemetry,
) {
    /**
     * Saved recovery is keyed by the inventory id and the constructor parentId.
     */
    private val recovery =
        ManualAddSavedState(savedState, repository.inventoryScope.inventoryId, parentId)
    internal val mutable = MutableStateFlow(ManualAddState())
    val state: StateFlow<ManualAddState> = mutable.asStateFlow()
    /**
     * Holds retention writes so that no two of them call the repository at the same time.
     */
    private val queue = Mutex()
    /**
     * Starts as the constructor parentId, is replaced by the draft's fileIn in load() and is reset
     * by clear(); retain() sends it as the parent.
     */
    private var draftParentId: String? = parentId
    val photoInputs: InventoryPhotoInputs get() = repository.photoInputs

    init {
        // A handle from saved recovery takes precedence over resumeHandle.
        val restored = recovery.read()
        (restored.handle ?: resumeHandle)?.let { handle ->
            work("restore") {
                // With a resumeHandle, the repository is asked to retain the chosen handle.
                // Without one, a saved handle that no longer appears among retained adds is
                // dropped and the state is cleared.
                if (resumeHandle != null) {
                    repository.retainedAdd(RetainedAddTarget(RetainedAddFlow.Manual, handle))
                } else if (!retained(handle)) {
                    clear()
                    return@work
                }
                load(handle, restored.visible)
                recovery.retain(handle, restored.visible)
            }
        }
        // Collects the state for the lifetime of the scope.
        scope.launch { state.collect { } }
    }

    /**
     * Matches only Manual targets, so a retained add of another flow with the same handle does not
     * count.
     */
    private suspend fun retained(handle: String): Boolean =
        repository.retainedAdds().any { it.target == RetainedAddTarget(RetainedAddFlow.Manual, handle) }

    /**
     * Reuses the saved handle only while the repository still retains it. Otherwise a new id is
     * stored in recovery as visible before beginManualAdd starts it, and ADD_STARTED fires only
     * for new drafts.
     */
    fun open() = work("open") {
        telemetry.analytics(AnalyticsEvent.AddMethod(AnalyticsAddMethod.MANUAL))
        val handle = recovery.read().handle?.takeIf { retained(it) } ?: Store.id().also {
            recovery.retain(it, true)
            repository.beginManualAdd(it, parentId)
            telemetry.analytics(AnalyticsEvent.Funnel(AnalyticsFunnelStep.ADD_STARTED))
        }
        load(handle, true)
    }

    /**
     * Rebuilds the form, type list, owners and correction from the repository's copy of the draft,
     * and saves the handle and visibility again.
     */
    private suspend fun load(handle: String, visible: Boolean) {
        val draft = repository.addDraft(handle)
        draftParentId = draft.item.fileIn
        val parent = draftParentId?.let { repository.retainedStartingPlace(it) }
        // No parent gives root-allowed types; a parent id with no retained starting place falls
        // back to all types; otherwise the types allowed under the parent's type are used.
        val types = when {
            draftParentId == null -> repository.getAllowedAtRoot()
            parent == null -> repository.getTypes()
            else -> repository.getAllowedChildren(parent.typeId)
        }
        val owners = repository.getOwners()
        recovery.retain(handle, visible)
        // A correction is fetched only when the draft is visible and reports one, so a hidden
        // draft always loads with correction null.
        val correction = if (!visible || !draft.hasCorrection) null else repository.addCorrection(handle)
        mutable.update {
            it.copy(
                form = draft.form(),
                types = types,
                owners = owners,
                visible = visible,
                correction = correction,
            )
        }
    }

    /**
     * A missing crop becomes CropBox.WHOLE, and the source image is copied rather than shared with
     * the draft.
     */
    private fun RetainedAddDraft.form(): AddItemForm = AddItemForm(
        actionId = item.id,
        sourceShot = sourceImage?.copy(),
        box = crop ?: CropBox.WHOLE,
        name = item.name,
        typeId = item.kindId,
        ownerId = item.ownerId,
        description = item.description,
        error = error,
        saved = isSaved,
    )

    /**
     * Edits are silently ignored when there is no form, an action is busy, the draft is saved or a
     * correction is open. The queued block reads the form when it runs, so several quick edits
     * each write the latest form.
     */
    fun change(update: (AddItemForm) -> AddItemForm) {
        val current = mutable.value.form ?: return
        if (mutable.value.busy || current.saved || mutable.value.correction != null) return
        session.action("manualAdd.editChanged")
        mutable.update { it.copy(form = update(current)) }
        enqueueRetention { retain(checkNotNull(mutable.value.form)) }
    }

    /**
     * Unlike change(), a rejected photo sets a visible error.
     */
    fun shot(file: File) {
        session.action("manualAdd.shot")
        val current = mutable.value.form
        if (current == null || current.saved || mutable.value.busy || mutable.value.correction != null) {
            mutable.update { it.copy(error = "This Add is no longer accepting a Photo. Open the draft and try again.") }
            return
        }
        enqueueRetention {
            // The file is read off the main thread, and a new photo always resets the crop to the
            // whole image.
            val bytes = withContext(Dispatchers.IO) { file.readBytes() }
            val next = checkNotNull(mutable.value.form)
                .copy(sourceShot = bytes, box = CropBox.WHOLE)
            mutable.update { it.copy(form = next) }
            retain(next)
        }
    }

    /**
     * pendingWrites is raised synchronously before the launch, so work() refuses actions until
     * every queued write has finished and lowered it again in finally.
     */
    private fun enqueueRetention(block: suspend () -> Unit) {
        val handle = checkNotNull(mutable.value.form).actionId
        mutable.update {
            val form = it.form ?: return@update it
            it.copy(form = form.copy(pendingWrites = form.pendingWrites + 1))
        }
        scope.launch {
            try {
                queue.withLock {
                    val form = mutable.value.form
                    // A write queued for a form that was since cleared, replaced by another handle
                    // or saved fails here and becomes the form error instead of reaching the
                    // repository.
                    check(form != null && form.actionId == handle && !form.saved) {
                        "This Add draft is no longer available."
                    }
                    block()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                mutable.update {
                    val form = it.form ?: return@update it
                    it.copy(form = form.copy(error = "Couldn't retain these changes. Retry before leaving."))
                }
            } finally {
                mutable.update {
                    val form = it.form ?: return@update it
                    it.copy(form = form.copy(pendingWrites = form.pendingWrites - 1))
                }
            }
        }
    }

    /**
     * The box is clamped before it is stored.
     */
    fun crop(box: CropBox) = change { it.copy(box = box.clamped()) }

    fun removeShot() = change { it.copy(sourceShot = null, box = CropBox.WHOLE) }

    private suspend fun retain(form: AddItemForm) = repository.retainManualAdd(
        form.actionId,
        AddItemFields(form.name, form.description, form.typeId, form.ownerId, draftParentId, null, emptyList()),
        form.sourceShot,
        form.box,
    )

    fun hide() = work("keepDraft") {
        // The form is written only when no correction is open and it is not saved. Recovery keeps
        // the handle but marks it hidden.
        if (mutable.value.correction == null) mutable.value.form?.takeIf { !it.saved }?.let { retain(it) }
        recovery.retainVisibility(false)
        mutable.update { it.copy(visible = false, correction = null) }
    }

    /**
     * Stale handles and saved drafts are ignored. The form is retained first so the review starts
     * from the latest fields.
     */
    fun reviewFiling(handle: String) = work("reviewFiling") {
        val current = mutable.value.form ?: return@work
        if (current.actionId != handle || current.saved) return@work
        retain(current)
        val types = repository.getTypes()
        // The form's kind is used if it still exists, else the first kind; with no kinds at all,
        // the error message reaches state.error through work().
        val kind = types.firstOrNull { it.id == current.typeId }
            ?: types.firstOrNull()
            ?: error("Add a Kind in Setup before reviewing this Item.")
        repository.beginAddCorrection(handle, kind.id)
        val correction = repository.addCorrection(handle)
        mutable.update { it.copy(correction = correction) }
    }

    /**
     * Runs only when a correction is open for this handle, then reloads it as visible, which also
     * refreshes or clears the correction.
     */
    private fun correctionChange(handle: String, action: String, change: suspend () -> Unit) =
        work(action) {
            if (mutable.value.correction?.itemId != handle) return@work
            change()
            load(handle, true)
        }

    fun correctionKind(handle: String, kind: String) =
        correctionChange(handle, "reviewKind") { repository.chooseAddCorrectionKind(handle, kind) }

    fun correctionMapping(handle: String, mapping: AddCorrectionMapping) =
        correctionChange(handle, "reviewMapping") { repository.changeAddCorrectionMapping(handle, mapping) }

    fun correctionLocation(handle: String, parent: String?) =
        correctionChange(handle, "reviewLocation") { repository.changeAddCorrectionLocation(handle, parent) }

    fun applyCorrection(handle: String) = correctionChange(handle, "applyFiling") {
        repository.applyAddCorrection(handle)
    }

    fun cancelCorrection(handle: String) = correctionChange(handle, "cancelFiling") {
        repository.cancelAddCorrection(handle)
    }

    /**
     * ADD_CANCELLED is sent only for drafts that were not yet saved.
     */
    fun discard() = work("discard") {
        val current = checkNotNull(mutable.value.form)
        repository.discardManualAdd(current.actionId)
        if (!current.saved) {
            telemetry.analytics(AnalyticsEvent.Funnel(AnalyticsFunnelStep.ADD_CANCELLED))
        }
        clear()
    }

    fun save() = work("save") {
        if (mutable.value.correction != null) return@work
        val current = checkNotNull(mutable.value.form)
        // A second save on an already saved draft finishes the add and clears the state.
        if (current.saved) {
            repository.finishManualAdd(current.actionId)
            clear()
            return@work
        }
        // Only the retained copy gets the trimmed name; the in-memory form is replaced from the
        // repository below.
        retain(current.copy(name = current.name.trim()))
        var failure: Exception? = null
        try {
            repository.saveManualAdd(current.actionId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failure = error
        }
        // The draft is reloaded even after a failed save. If saveManualAdd throws but the reloaded
        // draft reports isSaved, the form shows it as saved, ADD_CONFIRMED is sent and no error is
        // raised.
        val refreshed = repository.addDraft(current.actionId).form()
        if (refreshed.saved) {
            telemetry.analytics(AnalyticsEvent.Funnel(AnalyticsFunnelStep.ADD_CONFIRMED))
        }
        mutable.update { it.copy(form = refreshed) }
        if (!refreshed.saved && failure != null) {
            throw IllegalStateException(
                refreshed.error ?: "Couldn't save this Item. Review it or retry.",
                failure,
            )
        }
    }

    /**
     * Clears recovery and the form together, so nothing is restored after this.
     */
    private fun clear() {
        recovery.clear()
        draftParentId = parentId
        mutable.update { it.copy(form = null, visible = false, correction = null) }
    }

    /**
     * The action is logged even when it is refused because another action is busy or writes are
     * pending. Failures go to the top-level state error, not the form error.
     */
    private fun work(action: String, block: suspend () -> Unit) {
        session.action("manualAdd.$action")
        if (mutable.value.busy || (mutable.value.form?.pendingWrites ?: 0) > 0) return
        mutable.update {
            it.copy(form = it.form?.copy(error = null, saving = true), busy = true, error = null)
        }
        scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.update { it.copy(error = error.message) }
            } finally {
                mutable.update { it.copy(form = it.form?.copy(saving = false), busy = false) }
            }
        }
    }
}
