/*
 * Lists the states a sync can report, from up-to-date through failure.
 */
package com.norsarix.sync

enum class SyncPhase {
    UpToDate,
    WaitingForUpdate,
    WaitingForHistory,
    Offline,
    SignInRequired,
    PersonDeleted,
    Failed,
}
