package com.norsarix.reconciliation

/**
 * A delete request: the tapped item and the exact delete_item target ids
 * taken from the computed impact.
 */
data class DeleteRequest(
    /** The item the user tapped. */
    val itemId: String,
    /** The tapped item and its containment descendants, sorted by id — the
     * delete_item target ids. */
    val targetIds: List<String>,
)
