/*
 * Connects the item editor to the repository's add-draft storage. Opening an editor prefers a
 * retained editor snapshot over a fresh one. Retaining an editor first validates it and merges its
 * changes into the draft's stored fields. It then stores the serialized editor together with
 * either those fields or the error.
 */
package com.norsarix.app.ai

import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.ui.editor.ItemEditorDraft

import java.util.concurrent.CancellationException

/**
 * Falls back to a fresh add-editor snapshot when nothing was retained or restore returns null;
 * yields null only when that snapshot is also missing.
 */
suspend fun InventorRepository.openAddEditor(handle: String): ItemEditorDraft? {
    addDraft(handle).editorSnapshot?.let { retained ->
        ItemEditorDraft.restore(retained)?.let { return it }
    }
    return addEditorSnapshot(handle)?.let(ItemEditorDraft::open)
}

suspend fun InventorRepository.retainBatchEditor(
    batch: String,
    shot: String,
    editor: ItemEditorDraft,
    snapshot: String,
): String? {
    // The serialized editor is stored even when validation fails, with null fields and the error;
    // callers get null back on success.
    val (fields, error) = editorFields(editor)
    retainBatchEditor(
        batch,
        shot,
        editor.serialize(),
        fields,
        error,
        snapshot,
    )
    return error
}

/** Applies the editor's changes to the retained add fields, or yields the validation error instead. */
private suspend fun InventorRepository.editorFields(editor: ItemEditorDraft): Pair<AddItemFields?, String?> =
    try {
        // check throws with this message, and the generic catch below turns it into the returned
        // error.
        check(!editor.hasIncompleteExtra()) { "Set a value for each extra Detail, or remove it." }
        val retained = editor.changes()
        val current = addDraft(editor.itemId).item.fields
        // Only name, description, owner and details come from the editor; kind, fileIn and partOf
        // keep the draft's current values.
        current.copy(
            name = retained.name,
            description = retained.description,
            ownerId = retained.ownerId,
            details = retained.details,
        ) to null
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a validation error.
        throw error
    } catch (error: Exception) {
        null to (error.message ?: "Review the incomplete Detail values.")
    }

suspend fun InventorRepository.retainAddEditor(
    editor: ItemEditorDraft,
): String? {
    val (fields, error) = editorFields(editor)
    retainAddEditor(
        editor.itemId,
        editor.serialize(),
        fields,
        error,
    )
    return error
}
