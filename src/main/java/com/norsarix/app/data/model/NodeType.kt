package com.norsarix.app.data.model

/**
 * Optional properties default to a kind that is non-root, not catch-all, and limited to selected
 * kinds.
 */
data class NodeType(
    val id: String,
    val label: String,
    val icon: String?,
    val isBuiltin: Boolean,
    val sortOrder: Int,
    val createdAt: String,
    val fields: List<TypeField> = emptyList(),
    val originKey: String? = null,
    /** The fallback kind. */
    val isCatchAll: Boolean = false,
    val containment: NodeContainment = NodeContainment.SelectedKinds,
    /** Whether this kind can stand alone as a root. */
    val rootAllowed: Boolean = false
)
