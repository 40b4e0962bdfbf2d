package com.norsarix.app.ui.correction

import com.norsarix.reconciliation.DetailDefinition

/** Definition offered as a correction candidate, with how it matches. */
data class CorrectionCandidate(
    val definition: DetailDefinition,
    val sameIdentity: Boolean,
    val sameLabel: Boolean,
    val requiresChoice: Boolean,
)
