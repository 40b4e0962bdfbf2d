/*
 * Names the six phases a local Person deletion's recovery state can hold.
 */
package com.norsarix.app.identity

enum class ClientPersonDeletionPhase {
    Prepared,
    Pending,
    Cancelling,
    CancellationRequired,
    Accepted,
    Cancelled,
}
