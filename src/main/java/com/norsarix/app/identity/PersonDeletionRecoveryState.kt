/*
 * Immutable UI state for the deletion recovery screen. Every field defaults to false or null, so
 * the no-argument instance is idle and empty.
 */
package com.norsarix.app.identity

import com.norsarix.identity.ClientDeletionReceipt

data class PersonDeletionRecoveryState(
    val busy: Boolean = false,
    val progress: ClientPersonDeletionProgress? = null,
    val error: String? = null,
    val destination: DeletionRecoveryDestination? = null,
    val receipt: ClientDeletionReceipt? = null,
    val notice: String? = null,
    val cancellationSignInAvailable: Boolean = false,
) {
    // Only the busy flag is printed.
    override fun toString(): String = "PersonDeletionRecoveryState(busy=$busy)"
}
