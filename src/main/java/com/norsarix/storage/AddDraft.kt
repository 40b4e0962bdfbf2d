/*
 * Keeps one Add draft per inventory and handle as a metadata record encoded by AddDraftCodec, and
 * moves it through editing, photo and crop steps, conflict choice, saving, skipping and deletion.
 * Every public entry locks the Store. Most entries run their read-modify-write inside a
 * transaction, reading through addDraft, which authorizes the person first, and writing through
 * persistAddDraft. JSON overloads parse their input with AddDraftCodec and delegate to the typed
 * overloads. Crops must be adopted, conflicts resolved and editor errors cleared before
 * saveAddDraft succeeds, and failed saves or crop adoptions leave the draft in NeedsAttention.
 */
package com.norsarix.storage

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.norsarix.reconciliation.Correction
import com.norsarix.reconciliation.InventoryReader
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.Setup
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.SupportedOperationKind
import com.norsarix.reconciliation.Wire
import com.norsarix.reconciliation.toWire

/**
 * The handle must be exactly 32 lowercase hex characters, so it cannot add colons to the key; inv
 * itself is not checked.
 */
internal fun addKey(inv: String, handle: String): String {
    require(Regex("[0-9a-f]{32}").matches(handle)) { "Invalid Add draft handle." }
    return "add:$inv:$handle"
}
/**
 * Writes the complete encoded document, so callers always pass a full copy of the draft they read.
 */
internal fun Store.persistAddDraft(inv: String, handle: String, draft: AddDraftDocument) = saveMetadata(addKey(inv, handle), AddDraftCodec.encode(draft))
fun Store.beginAddDraft(
    person: String,
    inv: String,
    handle: String,
    fields: JsonObject,
    conflicts: JsonArray = JsonArray(),
    sourceSetup: JsonObject? = null
) {
    // The parsed item takes the handle as its id, matching the check in the typed overload.
    beginAddDraft(person, inv, handle, AddDraftCodec.item(fields, handle),
        AddDraftCodec.conflicts(conflicts), sourceSetup?.let(Setups::readSetup))
}

fun Store.beginAddDraft(
    person: String,
    inv: String,
    handle: String,
    item: AddDraftItem,
    conflicts: List<AddDraftConflict> = emptyList(),
    sourceSetup: Setup? = null
) = synchronized(this) { transaction {
    authorize(person, inv)
    // Beginning is idempotent: a repeat with an equal item returns without writing, and a
    // different item for the same handle fails. The conflicts and setup of a repeat call are
    // ignored.
    check(item.id == handle) { "The Add draft Item must use its retained handle." }
    val previous = metadata(addKey(inv, handle))
    if (previous != null) {
        check(AddDraftCodec.decode(previous).item == item) { "This Add draft already has different values." }
        return@transaction
    }
    // Without an explicit source setup, the inventory's current setup is captured for the
    // Detail-definition comparison in saveAddDraft.
    val itemSetup = sourceSetup ?: inventorySnapshot(person, inv).setup
    persistAddDraft(inv, handle, AddDraftDocument(item, itemSetup, AddDraftStatus.Editing, null, null, conflicts,
        null, null, false, null, null, null, null, emptySet()))
} }
/**
 * Throwing form of findAddDraft, used by every operation that needs an existing draft.
 */
fun Store.addDraft(person: String, inv: String, handle: String): AddDraftDocument = synchronized(this) {
    findAddDraft(person, inv, handle) ?: error("This Add draft is no longer available.")
}
fun Store.findAddDraft(person: String, inv: String, handle: String): AddDraftDocument? = synchronized(this) {
    authorize(person, inv)
    // Null when no record exists, for example after discardAddDraft deleted it.
    metadata(addKey(inv, handle))?.let(AddDraftCodec::decode)
}
fun Store.failAddDraft(person: String, inv: String, handle: String, explanation: String) = synchronized(this) { transaction {
    val draft = addDraft(person, inv, handle)
    // A resolved draft keeps its state, and failures are recorded only on unresolved ones.
    if (draft.isResolved) return@transaction
    persistAddDraft(inv, handle, draft.copy(status = AddDraftStatus.NeedsAttention, error = explanation))
} }
fun Store.retainManualAdd(
    person: String,
    inv: String,
    handle: String,
    fields: JsonObject,
    source: ByteArray?,
    box: JsonObject
) = synchronized(this) {
    // Only the editable fields are kept; the typed overload restores the stored draft's photos.
    retainManualAdd(person, inv, handle, AddDraftCodec.item(fields, handle).editableFields(),
        source, AddDraftCodec.crop(box))
}

fun Store.retainManualAdd(
    person: String,
    inv: String,
    handle: String,
    fields: AddDraftFields,
    source: ByteArray?,
    crop: AddDraftCrop
) = synchronized(this) { transaction {
    val before = addDraft(person, inv, handle)
    check(!before.isResolved) { "This draft has already been resolved." }
    // The rebuilt item reuses the stored photos, so editing the fields never drops them.
    val item = fields.item(handle, before.item.photos)
    // contentEquals compares contents and treats two nulls as equal, so clearing an absent source
    // is not a change.
    val changedSource = !(before.sourceImage contentEquals source)
    // A crop difference only counts when a source image is supplied.
    val changedCrop = source != null && before.crop != crop
    // Nothing changed, so there is no write and no boundary signal.
    if (!changedSource && !changedCrop && before.item == item) return@transaction
    // A new source replaces the photo, and the old crop is removed because it belonged to the
    // previous image.
    if (changedSource) {
        setAddPhoto(person, inv, handle, source)
        addDraft(person, inv, handle).let {
            persistAddDraft(inv, handle, it.copy(crop = null,
                optionalFields = it.optionalFields - AddDraftOptionalField.Crop))
        }
    }
    // Each helper re-reads the stored draft, so each later step sees the writes of the earlier
    // ones.
    editAddDraft(person, inv, handle, item)
    // retainAddCrop marks the crop as pending, so saving is blocked until adoptAddCrop stores the
    // cropped bytes.
    if (source != null && (changedSource || changedCrop))
        retainAddCrop(person, inv, handle, crop)
    // The draft is re-read here, because copying `before` would overwrite the helpers' writes.
    val after = addDraft(person, inv, handle)
    val optionalFields = after.optionalFields + AddDraftOptionalField.SourceImage
    // With no source, all crop state is cleared and cropPending is written as false. Otherwise a
    // copy of the bytes is stored, so later changes to the caller's array do not reach the draft.
    persistAddDraft(inv, handle, (if (source == null) after.copy(
        sourceImage = null,
        crop = null,
        cropPending = false,
        optionalFields = optionalFields - AddDraftOptionalField.Crop + AddDraftOptionalField.CropPending)
    else after.copy(sourceImage = source.copyOf(), optionalFields = optionalFields)))
    hit(Store.Boundary.DraftWritten)
} }
fun Store.setAddPhoto(person: String, inv: String, handle: String, bytes: ByteArray?) = synchronized(this) { transaction {
    val draft = addDraft(person, inv, handle)
    check(!draft.isResolved) { "This draft has already been resolved." }
    // The lease of the replaced photo is released first. The new photo gets a fresh Store.id, and
    // null bytes leave the draft without a photo.
    draft.photo?.let { releaseLease(person, inv, it.id) }
    // Any photo change empties the item's photos and returns the draft to Editing with no error.
    persistAddDraft(inv, handle, draft.copy(
        item = draft.item.copy(photos = emptyList()), status = AddDraftStatus.Editing, error = null,
        photo = bytes?.let { AddDraftPhoto(Store.id(), it) }))
} }
fun Store.addDraftPhoto(person: String, inv: String, handle: String): ByteArray? = synchronized(this) {
    addDraft(person, inv, handle).photo?.bytes()
}
fun Store.editAddDraft(person: String, inv: String, handle: String, fields: JsonObject) = synchronized(this) { transaction {
    val draft = addDraft(person, inv, handle)
    check(!draft.isResolved) { "This draft has already been resolved." }
    // Photos come from the stored draft, so JSON edits cannot change them.
    val item = AddDraftCodec.item(fields, handle, draft.item.photos)
    // The captured setup is kept while the item has Details or open conflicts. Otherwise it is
    // refreshed from the inventory, so a draft with neither follows the current setup on every
    // edit.
    val itemSetup = if (item.details.isNotEmpty() || draft.conflicts.isNotEmpty()) draft.itemSetup
        else inventorySnapshot(person, inv).setup
    persistAddDraft(inv, handle, draft.copy(
        item = item,
        itemSetup = itemSetup,
        status = AddDraftStatus.Editing,
        error = null
    ))
} }
fun Store.editAddDraft(person: String, inv: String, handle: String, item: AddDraftItem) = synchronized(this) { transaction {
    val draft = addDraft(person, inv, handle)
    check(!draft.isResolved) { "This draft has already been resolved." }
    // Typed edits cannot change the id or the photos; photos change only through setAddPhoto.
    check(item.id == handle && item.photos == draft.item.photos) {
        "Edit the retained Item without replacing its identity or Photos."
    }
    val itemSetup = if (item.details.isNotEmpty() || draft.conflicts.isNotEmpty()) draft.itemSetup
        else inventorySnapshot(person, inv).setup
    persistAddDraft(inv, handle, draft.copy(
        item = item,
        itemSetup = itemSetup,
        status = AddDraftStatus.Editing,
        error = null
    ))
} }
fun Store.resolveAddConflict(
    person: String,
    inv: String,
    handle: String,
    label: String,
    selectedId: String
) = synchronized(this) { transaction {
    val draft = addDraft(person, inv, handle)
    check(!draft.isResolved) { "This draft has already been resolved." }
    // The label must match exactly one conflict, so zero or duplicate matches fail.
    val conflict = draft.conflicts.singleOrNull { it.label == label }
        ?: error("This conflict is no longer available.")
    val selected = conflict.options.singleOrNull { it.id == selectedId }
        ?: error("Choose one of the retained values.")
    // The option is refused if any Detail already has its id or, when the option has a
    // definitionId, the same definition. For example, an option with definition "d1" is refused
    // while any Detail uses "d1".
    check(draft.item.details.none {
        it.id == selected.id || selected.definitionId != null && it.definitionId == selected.definitionId
    }) { "Review the existing Detail before choosing a value." }
    // Choosing appends the option and removes the whole conflict, together with its other options.
    persistAddDraft(inv, handle, draft.copy(
        item = draft.item.copy(details = draft.item.details + selected),
        status = AddDraftStatus.Editing,
        error = null,
        conflicts = draft.conflicts - conflict
    ))
} }
fun Store.retainAddEditor(
    person: String,
    inv: String,
    handle: String,
    editor: String,
    fields: JsonObject?,
    error: String?
) = synchronized(this) {
    // Null fields keep the stored item unchanged.
    retainAddEditor(person, inv, handle, editor,
        fields?.let { AddDraftCodec.item(it, handle).editableFields() }, error)
}

fun Store.retainAddEditor(
    person: String,
    inv: String,
    handle: String,
    editor: String,
    fields: AddDraftFields?,
    error: String?
) = synchronized(this) { transaction {
    val draft = addDraft(person, inv, handle)
    check(!draft.isResolved) { "This draft has already been resolved." }
    // The editor text must decode to a JSON object, but it is stored as the raw string.
    check(Wire.decode(editor).isJsonObject) { "Check failed." }
    val item = fields?.item(handle, draft.item.photos) ?: draft.item
    persistAddDraft(inv, handle, draft.copy(
        item = item,
        status = AddDraftStatus.Editing,
        error = null,
        editorJson = editor,
        editorError = error,
        optionalFields = draft.optionalFields + AddDraftOptionalField.Editor +
            AddDraftOptionalField.EditorError
    ))
    hit(Store.Boundary.DraftWritten)
} }
fun Store.retainAddCrop(person: String, inv: String, handle: String, box: JsonObject) = synchronized(this) {
    retainAddCrop(person, inv, handle, AddDraftCodec.crop(box))
}
fun Store.retainAddCrop(person: String, inv: String, handle: String, crop: AddDraftCrop) = synchronized(this) { transaction {
    val draft = addDraft(person, inv, handle)
    check(!draft.isResolved) { "This draft has already been resolved." }
    // Values must be finite fractions in 0..1 with a positive width and height. Right and bottom
    // edges may exceed 1 by 1e-6 for rounding, so left 0.3 with width 0.7000001 passes.
    val values = listOf(crop.left, crop.top, crop.width, crop.height)
    check(values.all { it.isFinite() && it in 0.0..1.0 } &&
        crop.width > 0 && crop.height > 0 &&
        crop.left + crop.width <= 1.000001 &&
        crop.top + crop.height <= 1.000001) { "Check failed." }
    // Re-sending the same crop neither writes nor resets the pending flag.
    if (draft.crop == crop) return@transaction
    persistAddDraft(inv, handle, draft.copy(
        status = AddDraftStatus.Editing,
        error = null,
        crop = crop,
        cropPending = true,
        optionalFields = draft.optionalFields +
            setOf(AddDraftOptionalField.Crop, AddDraftOptionalField.CropPending)
    ))
    hit(Store.Boundary.DraftWritten)
} }
fun Store.adoptAddCrop(person: String, inv: String, handle: String, box: JsonObject, bytes: ByteArray) = synchronized(this) {
    adoptAddCrop(person, inv, handle, AddDraftCodec.crop(box), bytes)
}
fun Store.adoptAddCrop(
    person: String,
    inv: String,
    handle: String,
    crop: AddDraftCrop,
    bytes: ByteArray
) = synchronized(this) {
    try {
        transaction {
            // The bytes are adopted only for the crop that is still retained, so a crop changed in
            // the meantime is rejected.
            check(addDraft(person, inv, handle).crop == crop) {
                "The crop selection changed. Review it before trying again."
            }
            // setAddPhoto replaces the photo and empties the item's photos, but leaves the crop
            // and cropPending untouched.
            setAddPhoto(person, inv, handle, bytes)
            addDraft(person, inv, handle).let {
                persistAddDraft(inv, handle, it.copy(
                    cropPending = false,
                    optionalFields = it.optionalFields + AddDraftOptionalField.CropPending
                ))
            }
            hit(Store.Boundary.CropWritten)
        }
        // CropCommitted is signalled only after the transaction block returns.
        hit(Store.Boundary.CropCommitted)
    } catch (error: Exception) {
        // Any failure, including a changed crop, marks the draft NeedsAttention if its crop is
        // still pending, and the exception is always rethrown.
        addDraft(person, inv, handle).takeIf { it.cropPending }?.let {
            persistAddDraft(inv, handle, it.copy(
                status = AddDraftStatus.NeedsAttention,
                error = "Couldn't retain the chosen crop. Open Crop and retry."
            ))
        }
        throw error
    }
}

fun Store.finishAddDraft(person: String, inv: String, handle: String) = synchronized(this) { transaction {
    // Only a Saved draft can be finished, and finishing deletes it.
    check(addDraft(person, inv, handle).status == AddDraftStatus.Saved) {
        "Save or explicitly discard this draft before Done."
    }
    discardAddDraft(person, inv, handle)
} }
fun Store.discardAddDraft(person: String, inv: String, handle: String) = synchronized(this) { transaction {
    // The photo lease is released before the row under addKey's key is deleted.
    addDraft(person, inv, handle).photo?.let { releaseLease(person, inv, it.id) }
    db.execSQL("DELETE FROM local_metadata WHERE key=?", arrayOf(addKey(inv, handle)))
} }

fun Store.skipAddDraft(person: String, inv: String, handle: String) = synchronized(this) { transaction {
    val draft = addDraft(person, inv, handle)
    // Unlike discardAddDraft, skipping keeps the record but marks it Discarded, which saveAddDraft
    // then refuses. A Saved draft cannot be skipped.
    check(draft.status != AddDraftStatus.Saved) { "Keep the Saved result until Done." }
    draft.photo?.let { releaseLease(person, inv, it.id) }
    persistAddDraft(inv, handle, draft.copy(status = AddDraftStatus.Discarded, error = null, photo = null))
} }

fun Store.saveAddDraft(person: String, inv: String, handle: String): InventorySnapshot {
    synchronized(this) {
        val draft = addDraft(person, inv, handle)
        // Saving an already Saved draft again returns the current snapshot without writing
        // anything.
        if (draft.status == AddDraftStatus.Saved) return inventorySnapshot(person, inv)
        check(draft.status != AddDraftStatus.Discarded) { "This suggestion was explicitly discarded." }
        try {
            // The checks run in order and the first failure is thrown. Every failure passes
            // through the catch below.
            check(AddDraftOptionalField.Correction !in draft.optionalFields) {
                "Apply or cancel the retained Kind review before saving this Item."
            }
            // Compares the Detail definitions for this item under the captured setup and under the
            // inventory's current setup.
            val details = Correction.draftDefinitionsMatch(draft.itemSetup.toWire(),
                AddDraftCodec.envelopeItem(draft.item), inventorySnapshot(person, inv).setup.toWire())
            check(details) { "The Detail definitions changed. Review Kind and File in before saving." }
            check(!draft.cropPending) { "Apply the retained crop before saving this Item." }
            // The stored editor error itself becomes the failure message.
            check(draft.editorError == null) { draft.editorError ?: "Complete the open Detail before saving." }
            check(draft.conflicts.isEmpty()) {
                "Choose which conflicting Detail values to keep before saving."
            }

            // The photo is staged before the transaction, and the staged reference replaces the
            // item's photos.
            val staged = draft.photo?.let { InventoryReader.photo(stage(person, inv, it.id, it.bytes())) }
            val item = staged?.let { draft.item.copy(photos = listOf(it)) } ?: draft.item
            // The CreateItem intent and the Saved draft are written in one transaction, and
            // Committed is signalled after it returns.
            return transaction {
                val saverResult = saveEffectiveIntent(
                    person,
                    inv,
                    handle,
                    SupportedOperationKind.CreateItem,
                    Store.obj("item" to AddDraftCodec.envelopeItem(item))
                )
                draft.photo?.let { releaseLease(person, inv, it.id) }
                // The Saved draft keeps the item with its staged photo, but drops the photo bytes
                // and the source image.
                persistAddDraft(inv, handle, draft.copy(
                    item = item,
                    status = AddDraftStatus.Saved,
                    error = null,
                    photo = null,
                    sourceImage = null,
                    optionalFields = draft.optionalFields - AddDraftOptionalField.SourceImage
                ))
                saverResult
            }.also { hit(Store.Boundary.Committed) }
        } catch (error: Exception) {
            // The draft is re-read, so a draft that already reached Saved is never downgraded to
            // NeedsAttention.
            val current = addDraft(person, inv, handle)
            if (current.status != AddDraftStatus.Saved) persistAddDraft(inv, handle, current.copy(
                status = AddDraftStatus.NeedsAttention,
                error = "Couldn't save this Item. Review it or retry."))
            throw error
        }
    }
}
