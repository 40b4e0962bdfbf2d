/*
 * Bundles failure notices, replacement drafts and a waiting-for-update flag into one value.
 */
package com.norsarix.app.ui.sync

data class SyncActivityPayload(
    val notices: List<SyncActivityNotice>,
    val drafts: List<SyncReplacementDraft>,
    val waitingForUpdate: Boolean,
)
