/*
 * Ranks inventory items against a free-text query. The query and each item's name, description,
 * joined details and owner name are split into code-point tokens. Every query term must match some
 * token exactly, by prefix or within a small edit distance, and each term keeps its best Match.
 * Items that pass the filters and match all terms are ordered by Rank, and each carries highlight
 * spans for its name and its best-matching field.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject
import kotlin.math.abs

object Search {
    /**
     * Converts the snapshot with InventorySnapshotCodec and delegates to the other project
     * overload.
     */
    fun project(snapshot: InventorySnapshot, query: String, kindIds: List<String> = emptyList(), ownerIds: List<String> = emptyList()): List<ItemSearchProjection> = project(InventorySnapshotCodec.inventory(snapshot), query, kindIds, ownerIds)
    private data class Token(val value: String, val start: Int, val end: Int)
    private fun tokens(value: String): List<Token> { val result = mutableListOf<Token>(); val word = mutableListOf<DetailLabels.Scalar>()
        // The token text is built from the scalars' code points, and its range runs from the
        // smallest start to the largest end.
        fun flush() { if (word.isNotEmpty()) { val text = String(IntArray(word.size) { word[it].cp }, 0, word.size); result += Token(text, word.minOf(DetailLabels.Scalar::start), word.maxOf(DetailLabels.Scalar::end)); word.clear() } }
        // Any scalar failing searchCharacter ends the current word; the final flush keeps a word
        // that runs to the end of the input.
        for (scalar in DetailLabels.searchScalars(value)) if (DetailLabels.searchCharacter(scalar.cp)) word += scalar else flush(); flush(); return result }
    private fun spans(words: List<Token>, terms: List<Token>): List<TextSpan> {
        // Keeps the words that any term matches and merges ranges that overlap or touch: (0,3) and
        // (3,5) become (0,5), while (0,3) and (4,6) stay apart.
        val ranges = words.filter { word -> terms.any { quality(it.value, word.value) != null } }
            .sortedWith(compareBy(Token::start, Token::end))
            .fold(mutableListOf<Pair<Int, Int>>()) { result, word -> val last = result.lastOrNull(); if (last == null || word.start > last.second) result += word.start to word.end else result[result.lastIndex] = last.first to maxOf(last.second, word.end); result }
        return ranges.map { TextSpan(it.first, it.second) }
    }
    // Orders by field priority, then match quality, then edit distance.
    private data class Match(val priority: Int, val quality: Int, val distance: Int) : Comparable<Match> { override fun compareTo(other: Match) = compareValuesBy(this, other, Match::priority, Match::quality, Match::distance) }
    // Returns (quality, distance): exact match 0, prefix 1, banded edit distance within the limit 2; null when no match.
    private fun quality(term: String, token: String): Pair<Int, Int>? { if (term == token) return 0 to 0; val left = term.codePoints().toArray(); if (left.size >= 2 && token.startsWith(term)) return 1 to 0; if (left.size < 4) return null; val right = token.codePoints().toArray(); val limit = if (left.size >= 8) 2 else 1; if (abs(left.size - right.size) > limit) return null
        // row holds only the banded cells of the previous edit-distance row, and offset is the
        // column of its first cell.
        var row = IntArray(minOf(limit, right.size) + 1) { it }; var offset = 0
        for (i in left.indices) { val start = maxOf(0, i + 1 - limit); val end = minOf(right.size, i + 1 + limit); val next = IntArray(end - start + 1) { limit + 1 }
            // Cells outside the band read as limit + 1, so they can never produce a distance
            // within the limit.
            for (j in start..end) next[j - start] = if (j == 0) i + 1 else minOf((next.getOrNull(j - start - 1) ?: limit) + 1, previousCell(row, offset, limit, j) + 1, previousCell(row, offset, limit, j - 1) + if (left[i] == right[j - 1]) 0 else 1)
            // Stops once every banded cell exceeds the limit, since row minima never decrease.
            if (next.all { it > limit }) return null; row = next; offset = start }
        // The last band always contains column right.size because the length check above bounds
        // the difference.
        return row[right.size - offset].takeIf { it <= limit }?.let { 2 to it } }
    private fun previousCell(row: IntArray, rowStart: Int, limit: Int, column: Int): Int = row.getOrNull(column - rowStart) ?: (limit + 1)
    // Orders by relevance, then name, path, kind and id.
    private data class Rank(val relevance: List<Match>, val name: String, val path: List<String>, val kind: String, val id: String) : Comparable<Rank> { override fun compareTo(other: Rank) = listOf(compareLists(relevance, other.relevance, naturalOrder()), Wire.scalarOrder.compare(name, other.name), compareLists(path, other.path, Wire.scalarOrder), Wire.scalarOrder.compare(kind, other.kind), id.compareTo(other.id)).firstOrNull { it != 0 } ?: 0 }
    /**
     * Compares element by element; when one list is a prefix of the other, the shorter one sorts
     * first.
     */
    private fun <T> compareLists(a: List<T>, b: List<T>, order: Comparator<T>): Int { for (i in 0 until minOf(a.size, b.size)) { val result = order.compare(a[i], b[i]); if (result != 0) return result }; return a.size.compareTo(b.size) }
    fun project(state: JsonObject, query: String, kindIds: List<String> = emptyList(), ownerIds: List<String> = emptyList()): List<ItemSearchProjection> {
        val inventory = readInventory(state); val terms = tokens(query)
        return inventory.items.entries.mapNotNull { (id, item) -> val kindId = item.kindId; val ownerId = item.ownerId
            // An empty kind or owner list applies no filter on that side.
            if ((kindIds.isNotEmpty() && !kindIds.contains(kindId.value)) || (ownerIds.isNotEmpty() && !ownerIds.contains(ownerId.value))) return@mapNotNull null
            val kind = inventory.catalog.setup.kinds.getValue(kindId); val path = inventory.path(id).dropLast(1)
            val definitions = kind.details.associateBy { it.id }
            // Details are joined as "label: value" with " · ". Entries without a definition take
            // their label from their Extra origin and use their own choices.
            val detailFields = item.details.joinToString(" · ") { entry -> val definition = entry.definitionId?.let { definitions.getValue(it) }
                (definition?.label ?: (entry.origin as DetailOrigin.Extra).label) + ": " + readableDetail(entry.value, if (definition == null) entry.choices else (definition.control as? DefinitionControl.Choice)?.options) }
            val fields = listOf(SearchMatchField.Name to item.name, SearchMatchField.Description to item.description,
                SearchMatchField.Details to detailFields, SearchMatchField.Owner to inventory.catalog.owners.getValue(ownerId).name)
            val fieldTokens = fields.map { tokens(it.second) }
            // Each term keeps its best Match across all fields; a term that matches nothing drops
            // the whole item through the labeled return.
            val matches = terms.map { term -> fieldTokens.flatMapIndexed { field, words -> words.mapNotNull { word -> quality(term.value, word.value)?.let { Match(field, it.first, it.second) } } }.minOrNull() ?: return@mapNotNull null }
            // With an empty query, every filtered item passes and bestField falls back to 0, the
            // name field. Relevance is sorted descending, so items compare by their weakest term
            // match first.
            if (matches.size != terms.size) return@mapNotNull null; val bestField = matches.minOrNull()?.priority ?: 0
            Rank(
                matches.sortedDescending(),
                DetailLabels.searchKey(fields.first().second),
                path.map(DetailLabels::searchKey),
                DetailLabels.searchKey(kind.label),
                id.value,
            ) to ItemSearchProjection(id.value, item.name, kind.label, path, fields[bestField].first, fields[bestField].second,
                spans(fieldTokens.first(), terms), spans(fieldTokens[bestField], terms)) }
            .sortedBy { (sortKey, _) -> sortKey }.map { (_, projection) -> projection }
    }
}
