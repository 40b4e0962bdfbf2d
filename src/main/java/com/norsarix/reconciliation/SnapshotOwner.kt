/*
 * Describes a snapshot owner, optionally tied to a person id and flagged as default.
 */
package com.norsarix.reconciliation

data class SnapshotOwner(
    val id: String,
    val name: String,
    val personId: String?,
    val isDefault: Boolean
)
