/*
 * Repair plan for one item; construction rejects duplicate detail IDs, so each detail ID matches
 * at most one mapping.
 */
package com.norsarix.app.ui.correction

data class CorrectionRepair(
    val itemId: String,
    val expected: CorrectionExpected,
    val kindId: String?,
    val filing: CorrectionFiling,
    val mappings: List<CorrectionMapping>,
) {
    init {
        require(mappings.map { it.detailId }.toSet().size == mappings.size) {
            "Correction Detail mappings must be unique"
        }
    }

    /**
     * Throws when no mapping matches.
     */
    fun mapping(detailId: String): CorrectionMapping =
        mappings.single { it.detailId == detailId }
}
