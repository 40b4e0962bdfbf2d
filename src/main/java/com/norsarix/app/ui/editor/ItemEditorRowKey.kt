package com.norsarix.app.ui.editor

/**
 * Keys rows by Definition id when standard, otherwise by Detail id.
 */
sealed interface ItemEditorRowKey {
    data class Standard(val definitionId: String) : ItemEditorRowKey
    data class Extra(val detailId: String) : ItemEditorRowKey
}
