/*
 * Links an original action to its cancel ID; intent.id must equal originalId or construction
 * throws.
 */
package com.norsarix.app.ui.correction

data class CorrectionReplacement(
    val originalId: String,
    val cancelId: String,
    val intent: CorrectionOperation,
) {
    init {
        require(originalId == intent.id) {
            "Replacement identifies another original action"
        }
    }
}
