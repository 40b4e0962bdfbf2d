/*
 * Pairs a failed sync operation's id and intended SyncOperation with its failure reason and a
 * hidden flag.
 */
package com.norsarix.app.ui.sync

data class SyncActivityNotice(
    val operationId: String,
    val reason: SyncFailureReason,
    val hidden: Boolean,
    val intent: SyncOperation,
)
