/*
 * Carries an item and detail id, the value expected for that detail and an optional extra id.
 */
package com.norsarix.app.ui.editor

import com.norsarix.app.ai.RetainedDetailValue

data class DetailRetirementValue(
    val itemId: String,
    val detailId: String,
    val expectedValue: RetainedDetailValue,
    val extraId: String?
)
