/*
 * Maps one item detail to its expected snapshot value and an optional choice id.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.SnapshotDetail

data class DetailPromotionMappingDocument(
    val itemId: String,
    val detailId: String,
    val expected: SnapshotDetail,
    val choiceId: String?,
)
