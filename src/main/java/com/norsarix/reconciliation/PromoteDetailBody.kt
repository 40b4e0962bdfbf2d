package com.norsarix.reconciliation

/**
 * Internal to this module, built by OperationBodyCodec.
 */
internal data class PromoteDetailBody(
    val kindId: KindId,
    val sourceItemId: ItemId,
    val sourceDetailId: DetailId,
    val definition: DetailDefinition,
    val mappings: List<PromotionMapping>,
)
