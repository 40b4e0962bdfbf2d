/*
 * Maps one Detail to a definition, with a Choice and a conversion that depend on it.
 */
package com.norsarix.app.ui.correction

data class CorrectionMapping(
    val detailId: String,
    val definitionId: String?,
    val choiceId: String?,
    val conversion: CorrectionConversion?,
) {
    init {
        // Without a definition, both must be null, or construction throws.
        require(definitionId != null || (choiceId == null && conversion == null)) {
            "An extra Detail cannot select a Choice or conversion"
        }
    }

    // Picking another definition clears the chosen Choice and conversion.
    fun selectDefinition(definitionId: String?): CorrectionMapping =
        copy(definitionId = definitionId, choiceId = null, conversion = null)
}
