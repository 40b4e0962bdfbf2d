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
    /** The selected Kind while the Setup still offers it. */
    val definition: AddCorrectionKind? get() = kinds.firstOrNull { it.id == selectedKindId }
    /** "staleKind" once the retained Kind is no longer offered. */
    val selectedKindOutcome: String? get() = if (definition == null) "staleKind" else null
    /** The group the proposed item is filed in. */
    val effectiveFilingGroupId: String? get() = fileIn
    /** "drifted" once the retained filing group is no longer an offered destination. */
    val filingOutcome: String? get() = if (locationValid) null else "drifted"
    /**
     * Throws unless exactly one mapping has this detailId, so duplicate or missing mappings fail
     * here.
     */
    fun mappingFor(detailId: String): AddCorrectionMapping =
        mappings.single { it.detailId == detailId }
}
