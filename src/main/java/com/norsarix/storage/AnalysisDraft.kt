/*
 * Keeps one analysis draft per inventory and handle as an encoded metadata record and moves it
 * through its stages: begin as Pending, optionally swap in a prepared Shot, record a result or a
 * failure, create item add drafts, then finish or discard. Every entry point except
 * createAnalysisItems and persistAnalysisDraft locks the Store, and each writing entry point works
 * inside a transaction. Each step reads through analysisDraft, which authorizes the person, and
 * writes back a modified copy through persistAnalysisDraft. A repeated call with the same input
 * returns without writing, while a call with different input fails a check.
 */
package com.norsarix.storage

import com.google.gson.JsonObject

// Draft handles are 32 lowercase hex characters.
internal fun analysisKey(inv: String, handle: String): String {
    // Only the handle is validated here. For example, a 31-character or uppercase handle throws
    // IllegalArgumentException before any store access.
    require(Regex("[0-9a-f]{32}").matches(handle)) { "Invalid analysis draft handle." }
    return "add:$inv:analysis:$handle"
}

internal fun Store.persistAnalysisDraft(
    inv: String,
    handle: String,
    draft: AnalysisDraftDocument,
) {
    // Overwrites any record under the same key without locking or authorizing, so callers do both
    // first.
    saveMetadata(analysisKey(inv, handle), AnalysisDraftCodec.encode(draft))
}

internal fun Store.beginAnalysisDraft(
    person: String,
    inv: String,
    handle: String,
    action: String,
    request: JsonObject,
) {
    // Maps the action name onto AnalysisAction, and any other string throws before the typed
    // overload runs. The nested synchronized on the same Store is reentrant.
    synchronized(this) {
        beginAnalysisDraft(
            person = person,
            inv = inv,
            handle = handle,
            action = when (action) {
                "Analyze" -> AnalysisAction.Analyze
                "Placement" -> AnalysisAction.Placement
                else -> throw IllegalArgumentException("Invalid analysis action")
            },
            request = AnalysisDraftCodec.request(request),
        )
    }
}

internal fun Store.beginAnalysisDraft(
    person: String,
    inv: String,
    handle: String,
    action: AnalysisAction,
    request: AnalysisRequest,
) {
    synchronized(this) {
        transaction {
            authorize(person, inv)
            val key = analysisKey(inv, handle)
            // An existing draft counts as a repeat only if the action, the parent and the original
            // image all match. The original image is sourceImageBase64 once prepareAnalysisShot
            // has replaced request.imageBase64, and request.imageBase64 before that.
            metadata(key)?.let { existing ->
                val existingDraft = AnalysisDraftCodec.decode(existing)
                val existingSource = existingDraft.sourceImageBase64 ?: existingDraft.request.imageBase64
                check(
                    existingDraft.action == action &&
                        existingSource == request.imageBase64 &&
                        existingDraft.request.parentId == request.parentId,
                ) { "This analysis draft already contains a different Shot or request." }
                // Returns without writing, so a retried begin keeps any progress already stored.
                return@transaction
            }
            // A new draft starts Pending and captures the inventory setup as it is at this moment.
            persistAnalysisDraft(
                inv,
                handle,
                AnalysisDraftDocument(
                    action,
                    request,
                    AnalysisStatus.Pending,
                    false,
                    null,
                    null,
                    inventorySnapshot(person, inv).setup,
                    null,
                    null,
                    null,
                    false,
                    "",
                    null,
                    emptyList(),
                    emptySet(),
                ),
            )
        }
    }
}

internal fun Store.analysisDraft(
    person: String,
    inv: String,
    handle: String,
): AnalysisDraftDocument {
    return synchronized(this) {
        // Authorizes before reading. A missing record throws IllegalStateException instead of
        // returning null.
        authorize(person, inv)
        AnalysisDraftCodec.decode(
            checkNotNull(metadata(analysisKey(inv, handle))) { "This analysis draft is no longer available." },
        )
    }
}

internal fun Store.prepareAnalysisShot(
    person: String,
    inv: String,
    handle: String,
    image: String,
) {
    synchronized(this) {
        transaction {
            val draft = analysisDraft(person, inv, handle)
            // Once a draft is prepared, the same image is a no-op and a different image fails. The
            // first image stays as sourceImageBase64.
            if (draft.prepared) {
                check(draft.request.imageBase64 == image) { "This Shot is already prepared." }
                return@transaction
            }
            // Only unprepared drafts reach this check, because the prepared branch has already
            // returned.
            check(draft.status != AnalysisStatus.Ready) { "This analysis is already complete." }
            // Replaces the request image while keeping the original, so beginAnalysisDraft still
            // compares against the first Shot.
            persistAnalysisDraft(
                inv,
                handle,
                draft.copy(
                    request = draft.request.copy(imageBase64 = image),
                    sourceImageBase64 = draft.request.imageBase64,
                    prepared = true,
                    optionalFields = draft.optionalFields + AnalysisOptionalField.SourceImage,
                ),
            )
            hit(Store.Boundary.DraftWritten)
        }
    }
}

internal fun Store.recordAnalysisResult(
    person: String,
    inv: String,
    handle: String,
    result: String,
) {
    synchronized(this) {
        transaction {
            val draft = analysisDraft(person, inv, handle)
            // A Ready draft accepts only the identical result string, and any other result throws.
            if (draft.status == AnalysisStatus.Ready) {
                check(draft.resultJson == result) { "This analysis result is already retained." }
                return@transaction
            }
            // Clearing error lets a draft marked NeedsAttention by failAnalysisDraft still
            // complete.
            persistAnalysisDraft(
                inv,
                handle,
                draft.copy(status = AnalysisStatus.Ready, resultJson = result, error = null),
            )
        }
    }
}

internal fun Store.failAnalysisDraft(
    person: String,
    inv: String,
    handle: String,
    explanation: String,
) {
    synchronized(this) {
        transaction {
            val draft = analysisDraft(person, inv, handle)
            // A Ready draft is left unchanged, so a late failure cannot overwrite a retained
            // result. Any other status takes the new explanation.
            if (draft.status != AnalysisStatus.Ready) {
                persistAnalysisDraft(
                    inv,
                    handle,
                    draft.copy(status = AnalysisStatus.NeedsAttention, error = explanation),
                )
            }
        }
    }
}

internal fun Store.prepareAnalysisItems(
    person: String,
    inv: String,
    handle: String,
    proposals: List<AnalysisProposal>,
): List<AddDraftDocument> {
    return synchronized(this) {
        transaction {
            var draft = analysisDraft(person, inv, handle)
            check(draft.status == AnalysisStatus.Ready) { "Finish analysis before preparing Items." }
            // Items are created only once. Later calls ignore the proposals passed in and return
            // the add drafts already recorded.
            if (draft.itemHandles == null) {
                // With firstOnly set, three proposals yield one item.
                val selected = if (draft.firstOnly) proposals.take(1) else proposals
                val itemHandles = createAnalysisItems(person, inv, selected)
                draft = draft.copy(
                    itemHandles = itemHandles,
                    optionalFields = draft.optionalFields + AnalysisOptionalField.Items,
                )
                persistAnalysisDraft(inv, handle, draft)
            }
            // Reads each add draft back from storage in handle order, so the result reflects its
            // current stored state.
            checkNotNull(draft.itemHandles).map { addDraft(person, inv, it) }
        }
    }
}

/**
 * Takes no lock or transaction of its own, and prepareAnalysisItems supplies both. Each proposal
 * gets a fresh Store.id() handle, an add draft, a photo and, when present, its origin JSON.
 */
internal fun Store.createAnalysisItems(
    person: String,
    inv: String,
    proposals: List<AnalysisProposal>,
): List<String> = proposals.map { proposal ->
    val itemHandle = Store.id()
    beginAddDraft(
        person,
        inv,
        itemHandle,
        proposal.fields.item(itemHandle),
        proposal.conflicts,
        proposal.sourceSetup,
    )
    setAddPhoto(person, inv, itemHandle, proposal.photoBytes)
    // Re-reads the add draft before writing the origin, so the photo set just before is kept in
    // the saved copy.
    proposal.originJson?.let { originJson ->
        val draft = addDraft(person, inv, itemHandle)
        persistAddDraft(
            inv,
            itemHandle,
            draft.copy(
                analysisOriginJson = originJson,
                optionalFields = draft.optionalFields + AddDraftOptionalField.AnalysisOrigin,
            ),
        )
    }
    itemHandle
}

internal fun Store.analysisItems(
    person: String,
    inv: String,
    handle: String,
): List<AddDraftDocument> {
    return synchronized(this) {
        // Fails until prepareAnalysisItems has recorded item handles.
        val itemHandles = checkNotNull(analysisDraft(person, inv, handle).itemHandles) {
            "Prepare these suggestions before reviewing Items."
        }
        itemHandles.map { addDraft(person, inv, it) }
    }
}

internal fun Store.finishAnalysisDraft(
    person: String,
    inv: String,
    handle: String,
) {
    synchronized(this) {
        transaction {
            val draft = analysisDraft(person, inv, handle)
            // A refinement blocks Done unless it is absent or Applied.
            check(draft.refinement?.status in listOf(
                null,
                AnalysisRefinementStatus.Applied,
            )) { "Use the refinement or explicitly keep the current suggestions before Done." }
            val items = analysisItems(person, inv, handle)
            check(items.all { it.isResolved }) { "Save or explicitly discard each remaining Item before Done." }
            // Removes every item draft before deleting the analysis record, all in the same
            // transaction.
            items.forEach { discardAddDraft(person, inv, it.item.id) }
            db.execSQL("DELETE FROM local_metadata WHERE key=?", arrayOf(analysisKey(inv, handle)))
        }
    }
}

internal fun Store.discardAnalysisItem(
    person: String,
    inv: String,
    group: String,
    handle: String,
) {
    synchronized(this) {
        transaction {
            val analysisDraft = analysisDraft(person, inv, group)
            // Only handles recorded for this analysis may be skipped. A draft without item handles
            // throws from checkNotNull.
            check(checkNotNull(analysisDraft.itemHandles).contains(handle)) {
                "This Item is not in the retained analysis."
            }
            skipAddDraft(person, inv, handle)
        }
    }
}

internal fun Store.discardAnalysisDraft(
    person: String,
    inv: String,
    handle: String,
) {
    synchronized(this) {
        transaction {
            authorize(person, inv)
            val key = analysisKey(inv, handle)
            // A missing draft counts as already discarded. Unlike finishAnalysisDraft, no
            // refinement or resolution checks apply here.
            val stored = metadata(key) ?: return@transaction
            AnalysisDraftCodec.decode(stored).itemHandles.orEmpty().forEach {
                discardAddDraft(person, inv, it)
            }
            db.execSQL("DELETE FROM local_metadata WHERE key=?", arrayOf(key))
        }
    }
}
