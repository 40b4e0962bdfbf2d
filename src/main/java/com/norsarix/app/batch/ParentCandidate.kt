/*
 * Holds one possible parent entry: its optional id, path, depth and the child type ids it allows.
 */
package com.norsarix.app.batch

data class ParentCandidate(
    val id: String?,
    val name: String,
    val typeLabel: String,
    val path: String,
    val depth: Int,
    val allowedChildTypeIds: Set<String> = emptySet(),
)
