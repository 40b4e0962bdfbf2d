/*
 * Describes one item in a snapshot: its owner and kind ids, filing, optional partOf link, details
 * and photos, plus its retained JSON envelope.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject

data class SnapshotItem(
    val id: String,
    val name: String,
    val description: String,
    val ownerId: String,
    val kindId: String,
    val filing: SnapshotFiling,
    val partOf: String?,
    val details: List<SnapshotDetail>,
    val photos: List<SnapshotPhoto>,
    val retainedEnvelope: JsonObject
)
