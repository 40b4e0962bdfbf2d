/*
 * Lists the editor states a batch draft can record: unrecorded, closed, or open on one shot.
 */
package com.norsarix.storage

sealed interface BatchEditorDocument {
    data object Unrecorded : BatchEditorDocument
    data object Closed : BatchEditorDocument
    data class Open(val shotId: String) : BatchEditorDocument
}
