package com.norsarix.reconciliation

/**
 * Whether choices were supplied for a draft-bearing field and, when present,
 * how that field's retained draft relates to those choices.
 */
sealed interface DraftChoices {
    /**
     * Absent means no choices were supplied for the field.
     */
    data object Absent : DraftChoices
    /**
     * A failed entries result is rethrown by both display and selection.
     */
    data class Present(
        val entries: Result<List<DraftChoice>>,
        val retained: RetainedDraftField,
    ) : DraftChoices

    /** Complete choice rows required by display; absent choices are invalid input. */
    fun forDisplay(): List<DraftChoice> = when (this) {
        // Display rejects absent choices as invalid input, while selection treats them as an empty
        // list.
        Absent -> throw Invalid("input_shape")
        is Present -> entries.getOrThrow()
    }

    /**
     * Complete choice rows available for selection.
     * Absent choices yield an empty list; a failed collection rethrows its error.
     */
    fun forSelection(): List<DraftChoice> = when (this) {
        Absent -> emptyList()
        is Present -> entries.getOrThrow()
    }
}
