/*
 * Pairs an owner's name with a person ID that may be null.
 */
package com.norsarix.app.ui.correction

data class CorrectionOwner(
    val name: String,
    val personId: String?,
)
