package com.norsarix.reconciliation

import com.google.gson.JsonElement

/**
 * Hands out one token per distinct choice value.
 *
 * String values are keyed by their text; other values are compared by JSON
 * equality and kept as deep copies. Tokens are numbered in order of first
 * appearance.
 */
internal class DraftChoiceTokens {
    /**
     * Text values get a hash lookup; all other values are scanned linearly by JSON equality.
     */
    private val strings = mutableMapOf<String, DraftChoiceToken>()
    private val otherValues = mutableListOf<Pair<JsonElement, DraftChoiceToken>>()

    fun read(value: JsonElement): DraftChoiceToken {
        stringOrNull(value)?.let { text ->
            return strings.getOrPut(text) { DraftChoiceToken(strings.size + otherValues.size) }
        }
        otherValues.firstOrNull { it.first == value }?.let { return it.second }
        // Stored as a deep copy so later changes to the caller's element cannot alter the key.
        return DraftChoiceToken(strings.size + otherValues.size)
            .also { otherValues.add(value.deepCopy() to it) }
    }
}
