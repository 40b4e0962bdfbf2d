/*
 * Names one item detail to retire, its expected value, and an optional extra id.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.ProjectedDetailValue

data class DetailRetirementValueDocument(
    val itemId: String,
    val detailId: String,
    val expectedValue: ProjectedDetailValue,
    val extraId: String?,
)
