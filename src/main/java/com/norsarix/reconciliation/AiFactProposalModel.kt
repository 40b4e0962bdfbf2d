/*
 * The internal proposal that AiFactCodec.encode maps into the public AiFactProposal.
 */
package com.norsarix.reconciliation

internal data class AiFactProposalModel(
    val details: List<ItemDetail>,
    val conflicts: List<AiFactConflict>
)
