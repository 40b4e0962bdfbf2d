/*
 * Replays correction choices over a copy of the inventory's move graph, then reports which items
 * are filed badly and where the anchor item may legally go. Each choice is checked as it is
 * applied: a repeated item, an unknown item or kind, or a retained filing that no longer matches
 * throws Invalid with a wire code. After that, the local codeOf function decides one item at one
 * destination. It is used three times: for every item's current filing (issues), for the anchor
 * against the root and every graph item (destinations), and for the anchor's current filing
 * (currentProblem).
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** Validates filing corrections and projects the remaining issues and the valid destinations of the anchor item. */
object CorrectionFiling {
    fun project(
        state: JsonObject,
        setup: JsonObject,
        choices: JsonArray,
        itemId: String,
    ): CorrectionFilingProjection {
        val inventory = readInventory(state)
        val kinds = Setups.readSetup(setup).kinds
        // The copy lets choices replace entries without changing the inventory's own graph.
        val graph = inventory.moveGraph().toMutableMap()
        val saved = LinkedHashSet<ItemId>()
        choices.forEach { raw ->
            val choice = CorrectionFilingCodec.choice(raw)
            // add returns false for an item already chosen, so a repeated item id is rejected as a
            // shape error.
            requireWire(saved.add(choice.itemId), "correction_filing_shape")
            val item = graph[choice.itemId] ?: throw Invalid("item_missing")
            // getOrThrow rethrows any read failure the codec captured; a JSON null kind gives null
            // and skips the setup check.
            val kindId = choice.kindId.getOrThrow()?.also {
                requireWire(kinds.containsKey(it), "kind_missing")
            }
            // The retained filing is compared only when the raw file_in is an object, and it must
            // equal the item's filing before correction.
            if (choice.retainedFiling.isJsonObject) {
                requireWire(choice.retainedFiling == item.fileIn.toWire(), "correction_location")
            }
            // A null kind is stored as is; codeOf later reports it as kind_required.
            graph[choice.itemId] = MoveItem(choice.filing.getOrThrow(), kindId)
        }
        val anchor = ItemId(itemId)
        requireWire(anchor in graph, "item_missing")
        val deleted = inventory.catalog.deleted.toSet()
        val children = MoveSelection.children(graph)
        // Lazy, so the anchor's selection is computed at most once and only if a destination check
        // reaches it.
        val anchorSelection = lazy { MoveSelection.read(graph, listOf(anchor), children) }
        // Wire code of the problem caused by filing the item at the destination, or null when it is allowed.
        fun codeOf(item: ItemId, destination: Filing): String? {
            val kind = graph.getValue(item).kindId
            // Checks run in order: kind, then NeedsLocation (always allowed), then the parent's
            // presence and kind, and finally the selection's destination check, whose Invalid code
            // is returned.
            if (kind == null || kind !in kinds) return "kind_required"
            if (destination is Filing.NeedsLocation) return null
            val parent = (destination as? Filing.InItem)?.itemId
            if (parent != null) {
                val target = graph[parent] ?: return "relation_target_missing"
                val parentKind = target.kindId ?: return "destination_kind_required"
                if (parentKind !in kinds) return "destination_kind_required"
            }
            return try {
                val projection = if (item == anchor) anchorSelection.value
                    else MoveSelection.read(graph, listOf(item), children)
                projection.destination(graph, kinds, parent, deleted)
                null
            } catch (error: Invalid) {
                error.code
            }
        }
        // Sorting by id keeps the output order stable; single throws if a code matches no problem
        // entry, or more than one.
        val issues = graph.keys.sortedBy { it.value }.mapNotNull { item ->
            val code = codeOf(item, graph.getValue(item).fileIn) ?: return@mapNotNull null
            CorrectionFilingIssue(item.value, CorrectionFilingProblem.entries.single { it.wireName == code })
        }
        // A null parent stands for the root.
        val destinations = (listOf<ItemId?>(null) + graph.keys.sortedBy { it.value })
            .mapNotNull { parent ->
                val target = parent?.let { Filing.InItem(it) } ?: Filing.Root
                // Root comes first because null leads the list; a destination is kept only when
                // codeOf finds no problem.
                if (codeOf(anchor, target) != null) return@mapNotNull null
                LocationReviewSummary(
                    id = parent?.value,
                    path = parent?.let { inventory.path(it) } ?: emptyList(),
                    kind = parent?.let { kinds.getValue(checkNotNull(graph.getValue(it).kindId)).label },
                )
            }
        // This is the same check as the anchor's entry in issues, reported separately.
        val current = codeOf(anchor, graph.getValue(anchor).fileIn)
            ?.let { wire -> CorrectionFilingProblem.entries.single { it.wireName == wire } }
        return CorrectionFilingProjection(
            itemId = anchor.value,
            currentProblem = current,
            issues = issues,
            destinations = destinations,
        )
    }
}
