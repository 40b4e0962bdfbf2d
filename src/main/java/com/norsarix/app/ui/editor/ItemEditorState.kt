/*
 * Tracks an editor's optional draft plus dirty, busy, saved and error status.
 */
package com.norsarix.app.ui.editor

data class ItemEditorState(
    val draft: ItemEditorDraft? = null,
    val dirty: Boolean = false,
    val busy: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null,
)
