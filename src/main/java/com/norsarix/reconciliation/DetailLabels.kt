/*
 * Turns labels into search keys by decomposing each code point from a table, reordering combining
 * marks, recomposing, expanding through the fold table and then normalizing again. Each Scalar
 * keeps the span of original code-point indices it came from. The tables load once, lazily, from a
 * bundled JSON resource. normalized builds on searchKey and also tidies whitespace.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

object DetailLabels {
    /**
     * start and end are a half-open range of code-point indices in the source label; composition
     * widens it.
     */
    data class Scalar(val cp: Int, val start: Int, val end: Int)

    private data class Tables(
        val combining: Map<Int, Int>,
        val compose: Map<Pair<Int, Int>, Int>,
        val decompose: Map<Int, List<Int>>,
        val fold: Map<Int, List<Int>>,
        val searchRanges: List<IntRange>,
        val whitespace: Set<Int>,
    )

    /**
     * A missing resource makes checkNotNull throw on first access.
     */
    private val data: Tables by lazy {
        checkNotNull(javaClass.getResourceAsStream("/unicode-labels-15.json"))
            .bufferedReader().use { UnicodeTablesCodec.decode(Wire.decode(it.readText())) }
    }

    /**
     * Code points absent from the table count as class 0, which marks a starter.
     */
    private fun combining(cp: Int) = data.combining[cp] ?: 0

    /** Hangul syllables compose arithmetically; all other pairs come from the table. */
    private fun compose(a: Int, b: Int): Int? {
        // Leading plus vowel jamo: 0x1100 with 0x1161 gives 0xAC00.
        if (a in 0x1100..0x1112 && b in 0x1161..0x1175) return 0xAC00 + ((a - 0x1100) * 21 + (b - 0x1161)) * 28
        // Only a syllable with no trailing consonant accepts one: 0xAC00 with 0x11A8 gives 0xAC01.
        if (a in 0xAC00..0xD7A3 && (a - 0xAC00) % 28 == 0 && b in 0x11A8..0x11C2) return a + (b - 0x11A7)
        return data.compose[a to b]
    }

    private fun normalize(input: List<Scalar>): List<Scalar> {
        val decomposed = mutableListOf<Scalar>()
        for (scalar in input) {
            for (cp in data.decompose[scalar.cp] ?: listOf(scalar.cp)) {
                var at = decomposed.size
                val cls = combining(cp)
                // Insertion sort by combining class. A mark moves left only past marks of higher
                // class, so equal classes keep their order and a starter (class 0) is never
                // passed.
                while (at > 0 && cls != 0 && combining(decomposed[at - 1].cp) > cls) at--
                decomposed.add(at, scalar.copy(cp = cp))
            }
        }
        if (decomposed.isEmpty()) return decomposed
        val result = mutableListOf(decomposed.first())
        // starter indexes the result entry being composed into, and last holds the class of the
        // most recently appended scalar.
        var starter = 0
        var last = 0
        for (scalar in decomposed.drop(1)) {
            val cls = combining(scalar.cp)
            val composed = compose(result[starter].cp, scalar.cp)
            // A mark that is not blocked may compose. It is not blocked when no mark of equal or
            // higher class lies between it and the starter.
            if (composed != null && (last < cls || last == 0)) {
                result[starter] = Scalar(composed, minOf(result[starter].start, scalar.start), maxOf(result[starter].end, scalar.end))
                continue
            }
            if (cls == 0) starter = result.size
            result.add(scalar); last = cls
        }
        return result
    }

    fun searchKey(label: String): String = buildString {
        for (scalar in searchScalars(label)) appendCodePoint(scalar.cp)
    }

    /**
     * The second pass is needed because fold expansions may leave text that is not normalized.
     * Expanded scalars keep their source span.
     */
    fun searchScalars(label: String): List<Scalar> =
        normalize(
            normalize(label.codePoints().toArray().mapIndexed { index, cp -> Scalar(cp, index, index + 1) }).flatMap { scalar ->
                (data.fold[scalar.cp] ?: listOf(scalar.cp)).map { scalar.copy(cp = it) }
            },
        )

    /**
     * The comparator reports where the range sits relative to cp, so searchRanges must be sorted
     * and must not overlap.
     */
    fun searchCharacter(cp: Int): Boolean =
        data.searchRanges.binarySearch {
            when {
                cp < it.first -> 1
                cp > it.last -> -1
                else -> 0
            }
        } >= 0

    /** Collapses whitespace runs to single spaces and drops leading and trailing whitespace. */
    fun normalized(label: String): String = buildString {
        var pending = false
        for (cp in searchKey(label).codePoints()) {
            if (cp in data.whitespace) {
                // pending turns true only after text has been written, so leading whitespace is
                // dropped. Trailing whitespace is never flushed.
                pending = isNotEmpty()
            } else {
                if (pending) append(' ')
                pending = false; appendCodePoint(cp)
            }
        }
    }

    private object UnicodeTablesCodec {
        fun decode(value: JsonElement): Tables {
            val wire = obj(value)
            // Keys are decimal code points mapped to arrays of code points.
            fun expansions(name: String) = obj(wire[name]).entrySet().associate { it.key.toInt() to arr(it.value).map { item -> item.asInt } }
            return Tables(
                obj(wire["combining"]).entrySet().associate { it.key.toInt() to it.value.asInt },
                obj(wire["compose"]).entrySet().associate {
                    // Compose keys have the form "a,b" and map to the composed code point.
                    val parts = it.key.split(',').map { part -> part.toInt() }; (parts[0] to parts[1]) to it.value.asInt
                },
                expansions("decompose"),
                expansions("fold"),
                arr(wire["search_ranges"]).map { range -> arr(range).let { it[0].asInt..it[1].asInt } },
                arr(wire["whitespace"]).map { it.asInt }.toSet(),
            )
        }
    }
}
