/*
 * Builds the turn list sent to refine drafts. The saved drafts are serialized canonically as UTF-8
 * and split into assistant turns. These are preceded by a fixed user instruction and, before that,
 * by as many of the latest previous turns as still fit. The draft chunks, the instruction and the
 * kept history together never exceed 32 turns.
 */
package com.norsarix.app.ai

import com.norsarix.reconciliation.Wire

import kotlin.text.Charsets

internal object RefinementContext {
    fun history(previous: List<AiTurn>, savedDrafts: List<RetainedAddDraft>): List<AiTurn> {
        val current =
            Wire.canonical(RetainedAddDraftCodec.modelContext(savedDrafts)).toString(Charsets.UTF_8)
        val currentChunks = chunks(current)
        // With 32 or more draft chunks this throws IllegalStateException carrying the message.
        // With 3 chunks, 28 turns remain for history.
        check(currentChunks.size < 32) {
            "These suggestions contain too much text to refine together. Shorten their names, descriptions or Details, or save or discard some suggestions, then try again."
        }

        // One turn is reserved for the instruction that precedes the current draft chunks.
        var remaining = 31 - currentChunks.size
        val retained = mutableListOf<AiTurn>()
        // Turns are taken from newest to oldest and inserted at the front, so chronological order
        // is kept. A turn is kept whole or not at all, and the first one that does not fit stops
        // the loop. A turn with empty content yields no chunks and is dropped.
        for (turn in previous.asReversed()) {
            val contentChunks = chunks(turn.content)
            if (contentChunks.size > remaining) break
            retained.addAll(0, contentChunks.map { AiTurn(turn.role, it) })
            remaining -= contentChunks.size
        }
        return retained +
            AiTurn(
                AiRole.User,
                "The following assistant turns concatenate to the current draft data. Refine the unresolved drafts. Saved Items are already in the Inventory and discarded suggestions were rejected. Preserve the Person's edits unless the next instruction changes them.",
            ) +
            currentChunks.map { AiTurn(AiRole.Assistant, it) }
    }

    // Splits text on code point boundaries into parts of at most 65536 UTF-8 bytes.
    private fun chunks(text: String): List<String> {
        val result = mutableListOf<String>()
        val current = StringBuilder()
        var usedBytes = 0
        // Byte counts match UTF-8 encoded lengths. For example, 65,537 ASCII characters give
        // chunks of 65,536 and 1, and a 4-byte code point arriving at 65,534 used bytes starts a
        // new chunk.
        text.codePoints().iterator().forEach { codePoint ->
            val bytes =
                when {
                    codePoint <= 0x7F -> 1
                    codePoint <= 0x7FF -> 2
                    codePoint <= 0xFFFF -> 3
                    else -> 4
                }
            if (usedBytes + bytes > 65536) {
                result.add(current.toString())
                current.setLength(0)
                usedBytes = 0
            }
            current.appendCodePoint(codePoint)
            usedBytes += bytes
        }
        // Empty text yields an empty list.
        if (current.isNotEmpty()) result.add(current.toString())
        return result
    }
}
