/*
 * Enumerates the phases a connection can report.
 */
package com.norsarix.sync

enum class ConnectionPhase {
    Connected,
    WaitingForUpdate,
    WaitingForHistory,
    Offline,
    SignInRequired,
    PersonDeleted,
    LocalWorkChanged,
    Failed
}
