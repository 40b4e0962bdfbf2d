/*
 * Keeps one draft record per Batch, stored as encoded metadata under a key built from the
 * inventory and a 32-character hex handle, which maps each Shot to Retained or Discarded and holds
 * the latest snapshot and editor state. beginBatchDraft must create the record first, because
 * batchDraft authorizes the person and then fails when no record exists. Every public entry point
 * locks on the Store and runs inside transaction, reads the current draft and writes a full
 * modified copy through persistBatchDraft before hitting DraftWritten. Shot operations check that
 * the Shot is Retained here and that its analysis draft names this Batch, then hand off to the
 * analysis and add-draft functions. finishBatchDraft finishes each Retained Shot and deletes the
 * record.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import java.util.Base64

/**
 * The handle must be exactly 32 lowercase hex characters, or require throws
 * IllegalArgumentException before any key is built; inventory "inv1" gives "add:inv1:batch:"
 * followed by the handle.
 */
private fun batchKey(inv: String, handle: String): String {
    require(handle.matches(Regex("[0-9a-f]{32}"))) { "Invalid Batch draft handle." }
    return "add:$inv:batch:$handle"
}

/**
 * Overwrites the whole record, so callers pass a copy of the draft they just read to avoid losing
 * fields.
 */
private fun Store.persistBatchDraft(inv: String, handle: String, draft: BatchDraftDocument) {
    saveMetadata(batchKey(inv, handle), BatchDraftCodec.encode(draft))
}

/**
 * Returns early when the snapshot is unchanged, so repeated saves write nothing and skip the
 * DraftWritten hit.
 */
fun Store.retainBatchSnapshot(person: String, inv: String, handle: String, snapshot: String) = synchronized(this) {
    transaction {
        val draft = batchDraft(person, inv, handle)
        if (draft.snapshotJson == snapshot) return@transaction
        persistBatchDraft(inv, handle, draft.copy(snapshotJson = snapshot))
        hit(Store.Boundary.DraftWritten)
    }
}

/**
 * The two checks reject Shots that were discarded or bound to another Batch, and single() throws
 * unless the analysis has exactly one item; the edit reuses the item's existing photos so only the
 * editable fields change.
 */
fun Store.retainBatchItem(person: String, inv: String, batch: String, shot: String, fields: AddDraftFields, crop: AddDraftCrop, snapshot: String) = synchronized(this) {
    transaction {
        check(batchDraft(person, inv, batch).shots[shot] == BatchShotDisposition.Retained) { "This Shot is no longer in the Batch." }
        check(analysisDraft(person, inv, shot).batchId == batch) { "This Shot belongs to a different Batch." }
        val handle = analysisItems(person, inv, shot).single().item.id
        editAddDraft(person, inv, handle, fields.item(handle, addDraft(person, inv, handle).item.photos))
        retainAddCrop(person, inv, handle, crop)
        retainBatchSnapshot(person, inv, batch, snapshot)
    }
}

/**
 * Parses the JSON through AddDraftCodec and keeps only editableFields, so the handle given to the
 * parser is not carried forward; the real item handle is applied in the typed overload.
 */
fun Store.retainBatchItem(person: String, inv: String, batch: String, shot: String, fields: JsonObject, crop: JsonObject, snapshot: String) =
    retainBatchItem(person, inv, batch, shot, AddDraftCodec.item(fields, "0".repeat(32)).editableFields(), AddDraftCodec.crop(crop), snapshot)

/**
 * Applies the correction to the Shot's single analysis item, then stores the new snapshot.
 */
fun Store.applyBatchCorrection(person: String, inv: String, batch: String, shot: String, snapshot: String) = synchronized(this) {
    transaction {
        check(batchDraft(person, inv, batch).shots[shot] == BatchShotDisposition.Retained) { "This Shot is no longer in the Batch." }
        check(analysisDraft(person, inv, shot).batchId == batch) { "This Shot belongs to a different Batch." }
        applyAddCorrection(person, inv, analysisItems(person, inv, shot).single().item.id)
        retainBatchSnapshot(person, inv, batch, snapshot)
    }
}

/**
 * Calling this again is allowed only with the same parent; in that case the passed snapshot is
 * ignored and nothing is written.
 */
fun Store.beginBatchDraft(person: String, inv: String, handle: String, parent: String?, snapshot: String) = synchronized(this) {
    transaction {
        authorize(person, inv)
        // check returns Unit rather than null, so the run branch executes only when no record
        // exists yet.
        metadata(batchKey(inv, handle))?.let {
            check(BatchDraftCodec.decode(it).parentId == parent) { "This Batch started in a different place." }
        } ?: run {
            // A new draft starts with no Shots, no editor Shot and hasEditorField false.
            if (parent != null) check(inventorySnapshot(person, inv).items.containsKey(parent)) { "This starting place is no longer available." }
            persistBatchDraft(inv, handle, BatchDraftDocument(parent, snapshot, emptyMap(), null, false))
        }
    }
}

/**
 * Authorization runs before the read, and a missing record raises IllegalStateException.
 */
fun Store.batchDraft(person: String, inv: String, handle: String): BatchDraftDocument = synchronized(this) {
    authorize(person, inv)
    BatchDraftCodec.decode(metadata(batchKey(inv, handle)) ?: error("This Batch is no longer available."))
}

/**
 * Stores the editor state on the item first, then marks this Shot as the Batch's editor Shot.
 */
fun Store.retainBatchEditor(person: String, inv: String, batch: String, shot: String, editor: String, fields: AddDraftFields?, error: String?, snapshot: String) = synchronized(this) {
    transaction {
        val draft = batchDraft(person, inv, batch)
        check(draft.shots[shot] == BatchShotDisposition.Retained) { "This Shot is no longer in the Batch." }
        check(analysisDraft(person, inv, shot).batchId == batch) { "This Shot belongs to a different Batch." }
        val item = analysisItems(person, inv, shot).single().item.id
        retainAddEditor(person, inv, item, editor, fields, error)
        // Records which Shot's editor is open, so the editor field is present, together with the new
        // snapshot.
        persistBatchDraft(inv, batch, draft.copy(snapshotJson = snapshot, editorShot = shot, hasEditorField = true))
        hit(Store.Boundary.DraftWritten)
    }
}

fun Store.retainBatchEditor(person: String, inv: String, batch: String, shot: String, editor: String, fields: JsonObject?, error: String?, snapshot: String) =
    retainBatchEditor(person, inv, batch, shot, editor, fields?.let { AddDraftCodec.item(it, "0".repeat(32)).editableFields() }, error, snapshot)

/**
 * Only the Shot whose editor is open can close it, and only once its item has no editorError;
 * editorShot becomes null while hasEditorField stays true.
 */
fun Store.closeBatchEditor(person: String, inv: String, batch: String, shot: String) = synchronized(this) {
    transaction {
        val draft = batchDraft(person, inv, batch)
        check(draft.editorShot == shot) { "This editor is no longer open." }
        check(analysisItems(person, inv, shot).single().editorError == null) {
            "Complete the Detail values before closing this editor."
        }
        persistBatchDraft(inv, batch, draft.copy(editorShot = null, hasEditorField = true))
        hit(Store.Boundary.DraftWritten)
    }
}

/**
 * Only Discarded Shots are rejected, so a Retained Shot may be captured again and goes back
 * through beginAnalysisDraft.
 */
fun Store.captureBatchShot(person: String, inv: String, batch: String, shot: String, bytes: ByteArray, snapshot: String) = synchronized(this) {
    transaction {
        val draft = batchDraft(person, inv, batch)
        check(draft.shots[shot] != BatchShotDisposition.Discarded) { "This Shot was explicitly discarded." }
        // With no parent the analysis is a Placement; otherwise it is Analyze, with the parent
        // passed in the request.
        val action = if (draft.parentId == null) AnalysisAction.Placement else AnalysisAction.Analyze
        beginAnalysisDraft(person, inv, shot, action, AnalysisRequest(Base64.getEncoder().encodeToString(bytes), draft.parentId))
        val analysis = analysisDraft(person, inv, shot)
        check(analysis.batchId == null || analysis.batchId == batch) { "This Shot belongs to a different Batch." }
        // A Shot already listed returns here, after the analysis restart, without being bound
        // again or changing the snapshot.
        if (shot in draft.shots) return@transaction
        check(analysis.itemHandles == null) { "This Shot is already being reviewed elsewhere." }
        // A new Shot has its analysis bound to this Batch with firstOnly set, and is recorded as
        // Retained.
        persistAnalysisDraft(inv, shot, analysis.copy(
            batchId = batch, firstOnly = true,
            optionalFields = analysis.optionalFields + setOf(AnalysisOptionalField.Batch, AnalysisOptionalField.FirstOnly),
        ))
        persistBatchDraft(inv, batch, draft.copy(snapshotJson = snapshot, shots = draft.shots + (shot to BatchShotDisposition.Retained)))
        hit(Store.Boundary.DraftWritten)
    }
    // Runs after the transaction block, and also after the early return above, because
    // return@transaction leaves only the lambda.
    hit(Store.Boundary.DraftCommitted)
}

/**
 * Captures run before discards; for shots ["b"] and pendingCaptures {"a": bytes}, "a" is recorded
 * Retained and "b" Discarded, and the final call stores the snapshot even when both are empty.
 */
fun Store.discardBatchShots(person: String, inv: String, batch: String, shots: List<String>, snapshot: String, pendingCaptures: Map<String, ByteArray> = emptyMap()) = synchronized(this) {
    transaction {
        require(shots.none { it in pendingCaptures }) { "A discarded Shot cannot also be retained." }
        pendingCaptures.forEach { (shot, bytes) -> captureBatchShot(person, inv, batch, shot, bytes, snapshot) }
        shots.forEach { discardBatchShot(person, inv, batch, it, snapshot) }
        retainBatchSnapshot(person, inv, batch, snapshot)
    }
}

/**
 * Unknown Shots fail, and Shots already Discarded return silently. A Shot stays in the map as
 * Discarded rather than being removed, so captureBatchShot rejects it later.
 */
fun Store.discardBatchShot(person: String, inv: String, batch: String, shot: String, snapshot: String) = synchronized(this) {
    transaction {
        val draft = batchDraft(person, inv, batch)
        val disposition = draft.shots[shot] ?: error("This Shot does not belong to this Batch.")
        if (disposition == BatchShotDisposition.Discarded) return@transaction
        val handles = analysisDraft(person, inv, shot).itemHandles.orEmpty()
        // A Shot with any Saved add draft cannot be discarded.
        check(handles.none { addDraft(person, inv, it).status == AddDraftStatus.Saved }) { "Keep the Saved result until Done." }
        discardAnalysisDraft(person, inv, shot)
        persistBatchDraft(inv, batch, draft.copy(snapshotJson = snapshot, shots = draft.shots + (shot to BatchShotDisposition.Discarded)))
        hit(Store.Boundary.DraftWritten)
    }
}

/**
 * Retries only a Retained Shot bound to this Batch with firstOnly set that has produced no items.
 */
fun Store.retryBatchAnalysis(person: String, inv: String, batch: String, shot: String) = synchronized(this) {
    transaction {
        check(batchDraft(person, inv, batch).shots[shot] == BatchShotDisposition.Retained) { "This Shot is no longer in the Batch." }
        val draft = analysisDraft(person, inv, shot)
        check(draft.batchId == batch && draft.firstOnly) { "This Shot belongs to a different Batch." }
        check(draft.itemHandles.isNullOrEmpty()) { "Review the retained Item before requesting another analysis." }
        // A ready analysis may only be retried once its item list is known to be empty.
        check(draft.status != AnalysisStatus.Ready || draft.itemHandles?.isEmpty() == true) { "Review the retained result before retrying." }
        // Resets to Pending and clears the error; a Ready analysis also loses its result, item
        // handles and the Items optional field, while other statuses keep them.
        persistAnalysisDraft(inv, shot, draft.copy(
            status = AnalysisStatus.Pending,
            resultJson = if (draft.status == AnalysisStatus.Ready) null else draft.resultJson,
            error = null,
            itemHandles = if (draft.status == AnalysisStatus.Ready) null else draft.itemHandles,
            optionalFields = if (draft.status == AnalysisStatus.Ready) draft.optionalFields - AnalysisOptionalField.Items else draft.optionalFields,
        ))
        hit(Store.Boundary.DraftWritten)
    }
}

fun Store.finishBatchDraft(person: String, inv: String, batch: String) = synchronized(this) {
    transaction {
        // Discarded Shots are skipped; each Retained Shot must have exactly one analysis item
        // before its analysis is finished.
        batchDraft(person, inv, batch).shots.filterValues { it == BatchShotDisposition.Retained }.keys.forEach { shot ->
            check(analysisItems(person, inv, shot).size == 1) { "Retry or explicitly discard each unrecognized Shot before Done." }
            finishAnalysisDraft(person, inv, shot)
        }
        // The record is deleted only after every Retained Shot passed its check, and the delete
        // bypasses persistBatchDraft.
        db.execSQL("DELETE FROM local_metadata WHERE key=?", arrayOf(batchKey(inv, batch)))
    }
}
