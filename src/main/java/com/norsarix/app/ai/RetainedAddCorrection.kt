package com.norsarix.app.ai

data class RetainedAddCorrection(
    val before: RetainedAddItem,
    val proposedItem: RetainedAddItem,
    val kinds: List<AddCorrectionKind>,
    val selectedKindId: String,
    val mappings: List<AddCorrectionMapping>,
    val rows: List<AddCorrectionRow>,
    val fileIn: String?,
    val currentSetupMatches: Boolean,
    val destinations: List<AddCorrectionDestination>,
    val locationValid: Boolean,
) {
    val itemId: String get() = before.id
    /**
     * Throws unless exactly one mapping has this detailId, so duplicate or missing mappings fail
     * here.
     */
    fun mappingFor(detailId: String): AddCorrectionMapping =
        mappings.single { it.detailId == detailId }
}
