/*
 * Models a correction payload as one of two cases, replacing the whole Setup or correcting one
 * Item by id; both carry the expected Setup and repairs.
 */
package com.norsarix.app.ui.correction

import com.norsarix.reconciliation.Setup

sealed interface CorrectionBody {
    val expectedSetup: Setup
    val repairs: List<CorrectionRepair>
    data class SetupReplacement(
        override val expectedSetup: Setup,
        val setup: Setup,
        override val repairs: List<CorrectionRepair>,
    ) : CorrectionBody

    data class Item(
        val itemId: String,
        override val expectedSetup: Setup,
        override val repairs: List<CorrectionRepair>,
    ) : CorrectionBody
}
