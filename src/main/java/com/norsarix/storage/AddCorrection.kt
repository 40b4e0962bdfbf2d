/*
 * Store extensions that manage a Kind-change review attached to an add draft. beginAddCorrection
 * saves a review holding the draft's item, its setup, the editor state and default detail
 * mappings. chooseAddCorrectionKind, changeAddCorrectionLocation and changeAddCorrectionMapping
 * edit that review, and addCorrection recomputes a read-only projection from it.
 * applyAddCorrection writes the mapped item back into the draft and cancelAddCorrection drops the
 * review. Every mutating call locks the Store, runs in a transaction, requires an Editing or
 * NeedsAttention draft, and signals DraftWritten after persisting.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.Correction
import com.norsarix.reconciliation.Locations
import com.norsarix.reconciliation.toWire

fun Store.beginAddCorrection(
    person: String,
    inv: String,
    handle: String,
    kindId: String,
) {
    synchronized(this) { transaction {
        val draft = editableAddCorrection(person, inv, handle)
        // An existing review is kept as it is, with its Kind, mappings and location, and the
        // kindId passed here is then ignored.
        if (draft.correction != null) return@transaction
        check(draft.editorError == null) { "Complete the open Detail before changing Kind." }
        check(draft.conflicts.isEmpty()) { "Choose the conflicting values before changing Kind." }
        // The review stores two setups: the one the item was built against (sourceSetup) and the
        // inventory's current one; applyAddCorrection later checks that neither has moved.
        val snapshot = inventorySnapshot(person, inv)
        val sourceSetup = draft.itemSetup
        val target = AddDraftCodec.envelopeItem(draft.item)
        val proposal = Correction.proposeDraft(
            sourceSetup = sourceSetup.toWire(), item = target, kindId = kindId,
            setup = snapshot.setup.toWire(),
        )
        // before, sourceSetup and editorContext are captured snapshots that applyAddCorrection
        // compares with the live draft; fileIn starts at the item's current location, which the
        // new Kind may not accept.
        val review = AddCorrectionDocument(
            before = draft.item, setup = snapshot.setup, kindId = kindId,
            sourceSetup = sourceSetup,
            editorContext = editorContext(draft),
            fileIn = draft.item.fileIn,
            mappings = AddCorrectionCodec.defaultMappings(proposal),
        )
        // Adding Correction to optionalFields marks the review present; cancelAddCorrection and
        // applyAddCorrection remove it again.
        persistAddDraft(inv, handle, draft.copy(
            correction = review,
            optionalFields = draft.optionalFields + AddDraftOptionalField.Correction,
        ))
        hit(Store.Boundary.DraftWritten)
    }}
}

/**
 * applyAddCorrection compares this pair with the one saved in the review, so any editor change
 * after opening blocks the apply.
 */
private fun editorContext(draft: AddDraftDocument) = AddEditorContext(
    json = draft.editorJson,
    error = draft.editorError,
)

private fun Store.editableAddCorrection(
    person: String, inv: String, handle: String,
): AddDraftDocument {
    val draft = addDraft(person, inv, handle)
    // Any other status fails with IllegalStateException before anything is read or written.
    check(draft.status == AddDraftStatus.Editing ||
        draft.status == AddDraftStatus.NeedsAttention) {
        "This draft has already been resolved."
    }
    return draft
}

/**
 * Read-only: runs under the lock without a transaction and rebuilds the proposal and mapped item
 * from the stored review on every call.
 */
fun Store.addCorrection(person: String, inv: String, handle: String): AddCorrectionProjection {
    synchronized(this) {
        val review = addDraft(person, inv, handle).correction ?: error("Open a Kind review first.")
        val proposal = Correction.proposeDraft(
            sourceSetup = review.sourceSetup.toWire(),
            item = AddDraftCodec.envelopeItem(review.before),
            kindId = review.kindId,
            setup = review.setup.toWire(),
        )
        val mapped = Correction.mapDraft(
            sourceSetup = review.sourceSetup.toWire(),
            item = AddDraftCodec.envelopeItem(review.before),
            kindId = review.kindId,
            mappings = AddCorrectionCodec.mappings(review.mappings),
            setup = review.setup.toWire(),
        )
        val item = AddDraftCodec.withFileIn(mapped, review.fileIn)
        val proposedItem = AddDraftCodec.decodeItem(item)
        val snapshot = inventorySnapshot(person, inv)
        val currentSetup = snapshot.setup == review.setup
        // Destinations are listed only while the setup is unchanged. For example, with fileIn "A"
        // and destination ids [A, B], locationValid is true; once the setup changes the list is
        // empty and locationValid is false.
        val destinations = if (!currentSetup) emptyList()
        else Locations.forDraft(snapshot, review.kindId)
        val locationValid = destinations.any { it.id == review.fileIn }
        return AddCorrectionProjection(review, proposal, proposedItem,
            currentSetup, destinations, locationValid)
    }
}

fun Store.chooseAddCorrectionKind(
    person: String, inv: String, handle: String, kindId: String,
) {
    synchronized(this) { transaction {
        val draft = editableAddCorrection(person, inv, handle)
        val review = draft.correction ?: error("Open a Kind review first.")
        // Choosing the same Kind keeps the user's mappings; a different Kind replaces them all
        // with the new proposal's defaults.
        if (review.kindId == kindId) return@transaction
        val proposal = Correction.proposeDraft(
            sourceSetup = review.sourceSetup.toWire(),
            item = AddDraftCodec.envelopeItem(review.before),
            kindId = kindId,
            setup = review.setup.toWire(),
        )
        persistAddDraft(inv, handle, draft.copy(
            correction = review.copy(
                kindId = kindId,
                mappings = AddCorrectionCodec.defaultMappings(proposal),
            ),
        ))
        hit(Store.Boundary.DraftWritten)
    }}
}

fun Store.changeAddCorrectionLocation(
    person: String, inv: String, handle: String, parentId: String?,
) {
    synchronized(this) { transaction {
        val draft = editableAddCorrection(person, inv, handle)
        val review = draft.correction ?: error("Open a Kind review first.")
        // Validated against the current inventory snapshot, so a null parentId passes only if some
        // destination has a null id.
        val valid = Locations.forDraft(inventorySnapshot(person, inv), review.kindId)
            .any { it.id == parentId }
        check(valid) { "Choose a location that accepts this Kind." }
        persistAddDraft(inv, handle, draft.copy(
            correction = review.copy(fileIn = parentId),
        ))
        hit(Store.Boundary.DraftWritten)
    }}
}

fun Store.cancelAddCorrection(person: String, inv: String, handle: String) {
    synchronized(this) { transaction {
        val draft = editableAddCorrection(person, inv, handle)
        persistAddDraft(inv, handle, draft.copy(
            correction = null,
            optionalFields = draft.optionalFields - AddDraftOptionalField.Correction,
        ))
        hit(Store.Boundary.DraftWritten)
    }}
}

fun Store.changeAddCorrectionMapping(
    person: String, inv: String, handle: String, mapping: CorrectionMappingDocument,
) {
    synchronized(this) { transaction {
        val draft = editableAddCorrection(person, inv, handle)
        val review = draft.correction ?: error("Open a Kind review first.")
        // Only an existing detailId can be replaced, and only its first match; a mapping for an
        // unknown Detail is rejected.
        val index = review.mappings.indexOfFirst { it.detailId == mapping.detailId }
        check(index >= 0) { "This Detail is no longer in the review." }
        // The edit is made on a copy, so the stored mappings change only after validation succeeds
        // and the new list is persisted.
        val mappings = review.mappings.toMutableList().apply { this[index] = mapping }
        // Validates the changed mappings before they are stored.
        Correction.mapDraft(
            sourceSetup = review.sourceSetup.toWire(),
            item = AddDraftCodec.envelopeItem(review.before),
            kindId = review.kindId,
            mappings = AddCorrectionCodec.mappings(mappings),
            setup = review.setup.toWire(),
        )
        persistAddDraft(inv, handle, draft.copy(
            correction = review.copy(mappings = mappings),
        ))
        hit(Store.Boundary.DraftWritten)
    }}
}

fun Store.applyAddCorrection(person: String, inv: String, handle: String) {
    synchronized(this) { transaction {
        val draft = editableAddCorrection(person, inv, handle)
        val review = draft.correction ?: error("Open a Kind review first.")
        val snapshot = inventorySnapshot(person, inv)
        // Every captured value must still match, or the mappings could be applied to an item or
        // setup the user never reviewed.
        check(snapshot.setup == review.setup &&
            draft.item == review.before &&
            draft.itemSetup == review.sourceSetup &&
            editorContext(draft) == review.editorContext) {
            "The draft or Setup changed. Cancel this review and open it again."
        }
        // Reuses the projection's location check under the same monitor; the JVM lock is
        // reentrant, so the nested synchronized call does not block.
        check(addCorrection(person, inv, handle).locationValid) {
            "Choose a location that accepts this Kind."
        }
        val mapped = Correction.mapDraft(
            sourceSetup = review.sourceSetup.toWire(),
            item = AddDraftCodec.envelopeItem(review.before),
            kindId = review.kindId,
            mappings = AddCorrectionCodec.mappings(review.mappings),
            setup = review.setup.toWire(),
        )
        val item = AddDraftCodec.withFileIn(mapped, review.fileIn)
        // itemSetup moves to review.setup so the stored item counts as built against the current
        // setup, and clearing the editor fields and the review returns the draft to plain Editing.
        persistAddDraft(inv, handle, draft.copy(
            item = AddDraftCodec.decodeItem(item),
            itemSetup = review.setup,
            status = AddDraftStatus.Editing,
            error = null,
            editorJson = null,
            editorError = null,
            correction = null,
            optionalFields = draft.optionalFields - AddDraftOptionalField.Editor -
                AddDraftOptionalField.EditorError -
                AddDraftOptionalField.Correction,
        ))
        hit(Store.Boundary.DraftWritten)
    }}
}
