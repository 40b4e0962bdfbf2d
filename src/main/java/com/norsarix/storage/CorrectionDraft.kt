/*
 * Keeps a correction draft as an encoded metadata entry per inventory and handle, and moves it
 * through its lifecycle. beginCorrection builds the draft from an inventory snapshot and a target
 * Setup, filling in Kinds and default mappings where it can. The edit functions rewrite its
 * repairs only while no review exists. reviewCorrectionDraft turns the draft into a review after
 * confirming the replica checkpoint is unchanged, and keepEditingCorrectionDraft or
 * discardCorrectionDraft undo that review or delete the draft together with its blob root. Every
 * public entry point synchronizes on the Store, and the writing ones also run inside a
 * transaction.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.Correction
import com.norsarix.reconciliation.CorrectionFilingProjection
import com.norsarix.reconciliation.CorrectionProposal
import com.norsarix.reconciliation.KindId
import com.norsarix.reconciliation.Setup
import com.norsarix.reconciliation.SetupAssignment
import com.norsarix.reconciliation.SetupAssignmentId
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.SnapshotFiling
import com.norsarix.reconciliation.toWire

// Draft handles are 32 lowercase hex digits; anything else is rejected before it reaches a metadata key.
private fun draftKey(inv: String, handle: String): String {
    require(Regex("[0-9a-f]{32}").matches(handle)) { "Invalid correction draft handle." }
    // The inventory is part of the key, so the same handle under another inventory addresses a
    // separate entry.
    return "correction:$inv:draft:$handle"
}

private fun Store.persistCorrectionDraft(inv: String, handle: String, draft: CorrectionDraftDocument) {
    // Stores the draft's retained envelope in encoded form, and correctionDraft decodes it back
    // through CorrectionDraftCodec.
    saveMetadata(draftKey(inv, handle), Store.encoded(draft.retainedEnvelope()))
}

fun Store.beginCorrection(
    person: String,
    inv: String,
    itemId: String? = null,
    setup: Setup? = null,
): String = synchronized(this) {
    transaction {
        // Exactly one of itemId or setup must be given; passing both, or neither, throws
        // IllegalStateException.
        check((itemId != null) != (setup != null)) {
            "Choose an Item correction or a replacement Setup."
        }
        val before = inventorySnapshot(person, inv)
        val beforeEnvelope = before.retainedEnvelope
        // An Item correction targets the snapshot's current Setup, and a Setup correction targets
        // the replacement Setup.
        val target = setup ?: before.setup
        val selected = itemId?.let {
            check(it in before.items) { "This Item is no longer available." }
            listOf(it)
        } ?: before.items.keys.sorted()
        // An Item's current Kind is kept only when the target Setup still has it. For example, an
        // Item of Kind k absent from the target gets no entry here and keeps the bare repair from
        // newRepair, so its Kind must be chosen later.
        val assignments = selected.mapNotNull { selected ->
            before.items.getValue(selected).kindId
                .takeIf { KindId(it) in target.kinds }
                ?.let { selected to it }
        }.toMap()
        // Proposals are computed only for the assigned Items, which is why the getValue lookup
        // below always finds one for each assigned Item.
        val proposals = Correction.proposeAll(
            beforeEnvelope,
            target.toWire(),
            assignments,
        )
        val repairs = selected.map { selected ->
            val base = CorrectionDraftCodec.newRepair(before.items.getValue(selected))
            assignments[selected]?.let { kind ->
                base.copy(
                    kindId = kind,
                    mappings = AddCorrectionCodec.defaultMappings(proposals.getValue(selected)),
                )
            } ?: base
        }
        val kind = if (itemId == null) CorrectionOperationKind.Setup else CorrectionOperationKind.Item
        val body = CorrectionBodyDocument(
            kind,
            before.setup,
            repairs,
            setup,
            itemId,
        )
        val handle = Store.id()
        val draft = CorrectionDraftDocument(
            handle,
            kind,
            before,
            target,
            body,
            checkpointToken(replicaCheckpoint(person, inv).retainedEnvelope),
            null,
            null,
        )
        // Registers the snapshot envelope as a blob root under this handle, and
        // discardCorrectionDraft deletes that same row.
        roots(person, inv, "correction-draft", handle, beforeEnvelope)
        persistCorrectionDraft(inv, handle, draft)
        handle
    }
}

fun Store.beginCorrectionReplacement(
    person: String,
    inv: String,
    replacement: ReplacementDraftDocument,
): String = synchronized(this) {
    transaction {
        // The replacement must equal one of the drafts currently listed by syncActivity.
        check(syncActivity(person, inv).drafts.any { it == replacement }) {
            "Confirm cancellation before reviewing a new correction."
        }
        val kind = CorrectionOperationKind.fromWire(requireNotNull(replacement.intent.kind).value)
        val body = requireNotNull(replacement.intent.body).retainedEnvelope
        // Builds a fresh draft through beginCorrection. An Item replacement reuses its itemId, and
        // a Setup replacement gets a newly assigned Setup with a fresh assignment id.
        val handle = when (kind) {
            CorrectionOperationKind.Item -> beginCorrection(person, inv, CorrectionDraftCodec.itemId(body))
            CorrectionOperationKind.Setup -> beginCorrection(
                person,
                inv,
                setup = Setups.assign(
                    SetupAssignment(CorrectionDraftCodec.replacementSetup(body), SetupAssignmentId(Store.id())),
                ),
            )
        }
        // Reads back the draft that was just created and attaches the replacement, which
        // reviewCorrectionDraft later passes to reviewCorrection.
        correctionDraft(person, inv, handle).copy(replacement = replacement).let {
            persistCorrectionDraft(inv, handle, it)
        }
        handle
    }
}

fun Store.correctionDraft(person: String, inv: String, handle: String): CorrectionDraftDocument = synchronized(this) {
    authorize(person, inv)
    // The caller is authorized before the lookup, and a missing entry throws
    // IllegalStateException.
    CorrectionDraftCodec.decode(metadata(draftKey(inv, handle)) ?: error("This correction draft is no longer available."))
}

private fun Store.editCorrectionDraft(
    person: String,
    inv: String,
    handle: String,
    edit: (CorrectionDraftDocument) -> CorrectionDraftDocument,
) = synchronized(this) {
    transaction {
        val draft = correctionDraft(person, inv, handle)
        // Edits are refused once a review exists; keepEditingCorrectionDraft clears reviewHandle
        // so editing can resume.
        check(draft.reviewHandle == null) { "Return to editing before changing the reviewed mapping." }
        persistCorrectionDraft(inv, handle, edit(draft))
    }
}

fun Store.chooseCorrectionKinds(
    person: String,
    inv: String,
    handle: String,
    assignments: Map<String, String>,
) = editCorrectionDraft(person, inv, handle) { draft ->
    val repairs = draft.body.repairs.associateBy { it.itemId }
    // Only assignments that change a Kind are applied. For example, if repair A already has k1,
    // then {A: k1, B: k2} keeps A and its mappings and re-proposes only B.
    val changed = assignments.filterTo(linkedMapOf()) { repairs[it.key]?.kindId != it.value }
    val proposals = Correction.proposeAll(draft.before.retainedEnvelope, draft.setup.toWire(), changed)
    val next = draft.body.repairs.toMutableList()
    changed.forEach { (item, kind) ->
        val current = repairs[item] ?: CorrectionDraftCodec.newRepair(draft.before.item(item)).also(next::add)
        val replacement = current.copy(
            kindId = kind,
            mappings = AddCorrectionCodec.defaultMappings(proposals.getValue(item)),
        )
        next[next.indexOfFirst { it.itemId == item }] = replacement
    }
    draft.copy(body = draft.body.copy(repairs = next))
}

fun Store.correctionProposals(person: String, inv: String, handle: String): Map<String, CorrectionProposal> = synchronized(this) {
    val draft = correctionDraft(person, inv, handle)
    // Repairs that still have no Kind are left out of the proposals.
    Correction.proposeAll(
        draft.before.retainedEnvelope,
        draft.setup.toWire(),
        draft.body.repairs.mapNotNull { repair -> repair.kindId?.let { repair.itemId to it } }.toMap(),
    )
}

fun Store.correctionFiling(person: String, inv: String, handle: String, itemId: String): CorrectionFilingProjection = synchronized(this) {
    val draft = correctionDraft(person, inv, handle)
    // The filing is derived from the choices stored in the draft body together with the draft's
    // Setup.
    Correction.filing(
        draft.before.retainedEnvelope,
        draft.setup.toWire(),
        CorrectionDraftCodec.choices(draft.body),
        itemId,
    )
}

fun Store.changeCorrectionLocation(
    person: String,
    inv: String,
    handle: String,
    itemId: String,
    destination: String?,
) = editCorrectionDraft(person, inv, handle) { draft ->
    val repairs = draft.body.repairs.toMutableList()
    val index = repairs.indexOfFirst { it.itemId == itemId }
    // Only an existing repair can be moved, and repairs exist only for Items already covered by
    // the draft.
    check(index >= 0) { "Choose the Item's Kind before its File in repair." }
    repairs[index] = repairs[index].copy(
        filing = destination?.let(SnapshotFiling::InItem) ?: SnapshotFiling.InventoryRoot,
    )
    draft.copy(body = draft.body.copy(repairs = repairs))
}

fun Store.changeCorrectionMapping(
    person: String,
    inv: String,
    handle: String,
    itemId: String,
    mapping: CorrectionMappingDocument,
) = editCorrectionDraft(person, inv, handle) { draft ->
    val repairs = draft.body.repairs.toMutableList()
    val repairIndex = repairs.indexOfFirst { it.itemId == itemId }
    check(repairIndex >= 0) { "Choose the Item's Kind before its Details." }
    val repair = repairs[repairIndex]
    val mappings = repair.mappings.toMutableList()
    val mappingIndex = mappings.indexOfFirst { it.detailId == mapping.detailId }
    // Only a Detail already present in the repair's mappings can be replaced; no new mapping is
    // ever added here.
    check(mappingIndex >= 0) { "This Detail is not part of the reviewed Item." }
    mappings[mappingIndex] = mapping
    repairs[repairIndex] = repair.copy(mappings = mappings)
    draft.copy(body = draft.body.copy(repairs = repairs))
}

fun Store.reviewCorrectionDraft(person: String, inv: String, handle: String): String = synchronized(this) {
    transaction {
        val draft = correctionDraft(person, inv, handle)
        // A draft that was already reviewed returns its existing review handle without checking
        // the checkpoint again, so repeated calls give the same result.
        draft.reviewHandle?.let { return@transaction it }
        // Throws StaleCorrectionReview when the replica checkpoint differs from the one recorded
        // at begin.
        if (draft.checkpointToken != checkpointToken(replicaCheckpoint(person, inv).retainedEnvelope)) {
            throw StaleCorrectionReview()
        }
        check(draft.body.repairs.none { it.kindId == null }) {
            "Choose a destination Kind for every Item."
        }
        val review = reviewCorrection(person, inv, draft.kind, draft.body, draft.replacement)
        // Saving the review handle locks the draft against further edits until
        // keepEditingCorrectionDraft runs.
        persistCorrectionDraft(inv, handle, draft.copy(reviewHandle = review))
        review
    }
}

fun Store.keepEditingCorrectionDraft(person: String, inv: String, handle: String) = synchronized(this) {
    transaction {
        val draft = correctionDraft(person, inv, handle)
        draft.reviewHandle?.let { previous ->
            check(!correctionReview(person, inv, previous).attempted) {
                "Retry the saved correction before changing its reviewed values."
            }
            discardCorrectionReview(person, inv, previous)
        }
        persistCorrectionDraft(inv, handle, draft.copy(reviewHandle = null))
    }
}

fun Store.discardCorrectionDraft(person: String, inv: String, handle: String) = synchronized(this) {
    transaction {
        val draft = correctionDraft(person, inv, handle)
        draft.reviewHandle?.let { discardCorrectionReview(person, inv, it) }
        // Removes both the draft entry and the blob root registered by beginCorrection under this
        // handle.
        db.execSQL("DELETE FROM local_metadata WHERE key=?", arrayOf(draftKey(inv, handle)))
        db.execSQL(
            "DELETE FROM blob_root WHERE inventory_id=? AND category='correction-draft' AND reference_id=?",
            arrayOf(inv, handle),
        )
    }
}
