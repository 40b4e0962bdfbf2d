package com.norsarix.app.identity

/** Where Person deletion recovery hands the Client over: normal use or Client erasure. */
enum class DeletionRecoveryDestination {
    Client,
    Erasure,
}
