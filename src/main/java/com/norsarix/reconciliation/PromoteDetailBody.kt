package com.norsarix.reconciliation

/**
 * Private to this file, so nothing outside it can build or read it.
 */
private data class PromoteDetailBody(
    val kindId: KindId,
    val sourceItemId: ItemId,
    val sourceDetailId: DetailId,
    val definition: DetailDefinition,
    val mappings: List<PromotionMapping>,
)
