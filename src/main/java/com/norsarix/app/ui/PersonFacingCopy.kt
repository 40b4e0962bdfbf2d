package com.norsarix.app.ui

import com.norsarix.app.data.model.NodeType

/**
 * Person-facing label for a node type: the type's own label when it has a non-blank one,
 * otherwise the raw [typeId].
 */
fun typeLabel(typeId: String, types: List<NodeType>): String {
    // With duplicate ids the first matching type wins, and a blank label counts as no label.
    val defined = types.firstOrNull { it.id == typeId }?.label
    return if (!defined.isNullOrBlank()) defined else typeId
}

/** Shared person-facing labels. */
const val FILE_IN_LABEL = "File in"
const val FILE_IN_FIND = "Find"
const val FILE_IN_EMPTY = "Choose where"
const val BREADCRUMB_ROOT_LABEL = "Inventory"
fun fileInNoMatch(query: String): String = "Nothing matches “$query”"
