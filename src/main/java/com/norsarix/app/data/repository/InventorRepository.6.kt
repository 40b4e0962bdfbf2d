package com.norsarix.app.data.repository

import com.norsarix.app.ai.AddItemFields
import com.norsarix.app.ai.RetainedAddDraftCodec
import com.norsarix.app.ui.editor.ItemEditorCodec
import com.norsarix.app.ui.editor.ItemEditorOwner
import com.norsarix.app.ui.editor.ItemEditorSnapshot
import com.norsarix.reconciliation.DetailDraftItem
import com.norsarix.reconciliation.Details
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.KindId
import com.norsarix.storage.addDraftPhoto
import com.norsarix.storage.saveAddDraft
import com.norsarix.storage.resolveAddConflict
import com.norsarix.storage.addDraft
import com.norsarix.storage.retainAddEditor
import com.norsarix.storage.keepAnalysisSuggestions
import com.norsarix.storage.finishAnalysisDraft
import com.norsarix.storage.discardAnalysisItem
import com.norsarix.storage.discardAnalysisDraft
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Suspending operations that keep, save, discard and resolve AI-assisted add drafts and
// editor snapshots, running each storage call on the IO dispatcher against the local
// inventory's person and id.
@Singleton
class InventorRepository @Inject constructor(
    private val dataChangeNotifier: DataChangeNotifier,
) {

    suspend fun keepAiSuggestions(handle: String) {
        withContext(Dispatchers.IO) {
            // Each operation resolves the local adapter inside the IO context, so storage work
            // never runs on the caller's dispatcher.
            val adapter = getLocal()
            keepAnalysisSuggestions(adapter.store, adapter.personFor(inventoryId()), inventoryId(), handle)
        }
    }

    suspend fun addDraftPhoto(handle: String): ByteArray? = withContext(Dispatchers.IO) {
        val adapter = getLocal()
        addDraftPhoto(adapter.store, adapter.personFor(inventoryId()), inventoryId(), handle)
    }

    suspend fun saveAddDraft(handle: String): InventorySnapshot? =
        withContext(Dispatchers.IO) {
            val adapter = getLocal()
            try {
                // The notifier below fires whether or not this call succeeds.
                saveAddDraft(adapter.store, adapter.personFor(inventoryId()), inventoryId(), handle)
            } finally {
                // This runs in finally, so observers are told of a local change even when the save
                // throws or returns null.
                dataChangeNotifier.notifyLocalIntent()
            }
        }

    suspend fun finishAiDraft(handle: String) {
        withContext(Dispatchers.IO) {
            val adapter = getLocal()
            finishAnalysisDraft(adapter.store, adapter.personFor(inventoryId()), inventoryId(), handle)
        }
    }

    suspend fun discardAiItem(group: String, handle: String) {
        withContext(Dispatchers.IO) {
            val adapter = getLocal()
            discardAnalysisItem(adapter.store, adapter.personFor(inventoryId()), inventoryId(), group, handle)
        }
    }

    suspend fun discardAiDraft(handle: String) {
        withContext(Dispatchers.IO) {
            val adapter = getLocal()
            discardAnalysisDraft(adapter.store, adapter.personFor(inventoryId()), inventoryId(), handle)
        }
    }

    suspend fun resolveAddConflict(handle: String, label: String, selectedId: String) {
        withContext(Dispatchers.IO) {
            val adapter = getLocal()
            resolveAddConflict(
                adapter.store,
                adapter.personFor(inventoryId()),
                inventoryId(),
                handle,
                label,
                selectedId,
            )
        }
    }

    suspend fun addEditorSnapshot(handle: String): ItemEditorSnapshot? = withContext(Dispatchers.IO) {
        val adapter = getLocal()
        val retained = RetainedAddDraftCodec.decode(
            addDraft(adapter.store, adapter.personFor(inventoryId()), inventoryId(), handle),
        )
        val item = retained.item
        // Every owner of the inventory is offered as a choice, not only the draft's current owner.
        val owners = adapter.owners(inventoryId()).map { ItemEditorOwner(it.id, it.name) }
        // getValue throws NoSuchElementException if the draft's kind id is missing from its own
        // item setup, so a retained draft must name a kind that its setup defines.
        val kind = retained.itemSetup.kinds.getValue(KindId(item.kindId))
        ItemEditorSnapshot(
            item.id,
            item.name,
            item.description,
            item.ownerId,
            owners,
            kind.label,
            ItemEditorCodec.rows(
                Details.draft(
                    retained.itemSetup,
                    DetailDraftItem(
                        item.id,
                        item.kindId,
                        item.fields.details.map(RetainedAddDraftCodec::storageDetail),
                    ),
                ),
            ),
        )
    }

    suspend fun retainAddEditor(handle: String, editor: String, fields: AddItemFields?, error: String?) {
        withContext(Dispatchers.IO) {
            val adapter = getLocal()
            retainAddEditor(
                adapter.store,
                adapter.personFor(inventoryId()),
                inventoryId(),
                handle,
                editor,
                fields?.let(RetainedAddDraftCodec::storageFields),
                error,
            )
        }
    }

}
