/*
 * Eight preset sync states, declared as plain constants with no attached data.
 */
package com.norsarix.sync

enum class PresetSyncPhase {
    UpToDate,
    Pending,
    NeedsReview,
    WaitingForUpdate,
    Offline,
    SignInRequired,
    PersonDeleted,
    Failed,
}
