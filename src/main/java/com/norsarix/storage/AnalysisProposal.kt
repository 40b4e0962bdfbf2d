/*
 * Bundles one analysis suggestion's draft fields, conflicts, photo bytes, setup and origin.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.Setup

data class AnalysisProposal(val fields: AddDraftFields, val conflicts: List<AddDraftConflict>, val photoBytes: ByteArray, val sourceSetup: Setup?, val originJson: String?)
