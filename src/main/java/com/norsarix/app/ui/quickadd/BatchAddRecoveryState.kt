/*
 * Holds the three nullable ids that BatchAddSavedState reads back.
 */
package com.norsarix.app.ui.quickadd

internal data class BatchAddRecoveryState(
    val handle: String?,
    val editorShotId: String?,
    val correctionShotId: String?,
)
