/*
 * Lists an inventory's stored add workflows from the metadata keys that start with add:<inv>:,
 * after authorizing the caller under the store's lock. Analysis records are read first, then batch
 * records, then manual drafts. The order matters: batches look up analysis summaries by shot
 * handle, and the manual pass skips drafts that an analysis already claimed. Analyses that belong
 * to a batch appear only inside their batch's totals.
 */
package com.norsarix.storage

/** Lists every retained add workflow of an inventory, sorted by handle. */
fun Store.retainedAdds(
    person: String,
    inv: String,
): List<StoredAddSummary> =
    synchronized(this) {
        // Authorization runs before any metadata is read.
        authorize(person, inv)
        db
            .rawQuery(
                "SELECT key FROM local_metadata WHERE key LIKE ? ORDER BY key",
                arrayOf("add:$inv:%"),
            ).use { cursor ->
                val keys = mutableListOf<String>()
                // All keys are collected first, so the three passes below each filter the same
                // list.
                while (cursor.moveToNext()) keys += cursor.getString(0)
                val batchChildren = mutableSetOf<String>()
                val analyses = linkedMapOf<String, StoredAddSummary>()
                val summaries = mutableListOf<StoredAddSummary>()

                keys.filter { it.startsWith("add:$inv:analysis:") }.forEach { key ->
                    val document = AnalysisDraftCodec.decode(checkNotNull(metadata(key)))
                    val handles = document.itemHandles.orEmpty()
                    // Every handle an analysis produced is recorded, so the manual pass does not
                    // list that draft a second time.
                    batchChildren += handles
                    val handle = key.substringAfterLast(':')
                    val flow =
                        if (document.action == AnalysisAction.Placement) {
                            StoredAddFlow.Quick
                        } else {
                            StoredAddFlow.Inventorize
                        }
                    val resolvedParent = document.request.parentId
                    // An analysis is pending when it is not Ready, has no handles yet, or belongs
                    // to a batch but produced none. Pending adds one to remaining and forces
                    // attention.
                    val summary =
                        summaryOf(
                            handle = handle,
                            flow = flow,
                            parent = resolvedParent,
                            items = handles.map { addDraft(person, inv, it) },
                            pending = document.status != AnalysisStatus.Ready ||
                                document.itemHandles == null ||
                                (document.batchId != null && handles.isEmpty()),
                        )
                    analyses[handle] = summary
                    // Batch members are left out here and reach the result only through their
                    // batch's totals.
                    if (document.batchId == null) summaries += summary
                }

                keys.filter { it.startsWith("add:$inv:batch:") }.forEach { key ->
                    val batch = BatchDraftCodec.decode(checkNotNull(metadata(key)))
                    // A batch with no shots produces no summary at all.
                    if (batch.shots.isEmpty()) return@forEach
                    // Only Retained shots count. getValue throws if a shot has no analysis
                    // summary, so the analysis pass must run first.
                    val shots =
                        batch.shots
                            .filterValues { it == BatchShotDisposition.Retained }
                            .keys
                            .map { analyses.getValue(it) }
                    summaries +=
                        StoredAddSummary(
                            key.substringAfterLast(':'),
                            StoredAddFlow.Batch,
                            batch.parentId,
                            "",
                            shots.sumOf { it.savedCount },
                            shots.sumOf { it.remainingCount },
                            shots.any { it.needsAttention },
                        )
                }

                // Manual adds are stored directly under a 32-character hex handle.
                keys
                    .filter { key ->
                        key.removePrefix("add:$inv:").matches(Regex("[0-9a-f]{32}"))
                    }.forEach { key ->
                        val handle = key.substringAfterLast(':')
                        if (handle in batchChildren) return@forEach
                        val draft = addDraft(person, inv, handle)
                        summaries +=
                            summaryOf(
                                handle = handle,
                                flow = StoredAddFlow.Manual,
                                parent = draft.item.fileIn,
                                items = listOf(draft),
                                pending = false,
                                name = draft.item.name,
                            )
                    }

                // Summaries were appended group by group, so the combined list is re-sorted by
                // handle.
                summaries.sortedBy { it.handle }
            }
    }

private fun summaryOf(
    handle: String,
    flow: StoredAddFlow,
    parent: String?,
    items: List<AddDraftDocument>,
    pending: Boolean,
    name: String = "",
): StoredAddSummary {
    val saved = items.count { it.status == AddDraftStatus.Saved }
    // For example, three drafts with one Saved and two not resolved, plus pending, give saved 1,
    // remaining 3 and attention true.
    val remaining = items.count { !it.isResolved } + if (pending) 1 else 0
    val attention =
        pending || items.any {
            it.status == AddDraftStatus.NeedsAttention
        }
    return StoredAddSummary(
        handle,
        flow,
        parent,
        name,
        saved,
        remaining,
        attention,
    )
}
