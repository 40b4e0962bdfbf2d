/*
 * Maps one detail id to an optional definition and choice id.
 */
package com.norsarix.reconciliation

data class CorrectionDefaultMapping(
    val detailId: String,
    val definitionId: String?,
    val choiceId: String? = null,
)
