package com.norsarix.sync

import com.norsarix.storage.ReplicaProgress

/**
 * No else branch, so adding a ReplicaProgress value breaks compilation until it is mapped here.
 */
internal fun ReplicaProgress.toConnectionPhase(): ConnectionPhase =
    when (this) {
        ReplicaProgress.Ready -> ConnectionPhase.Connected
        ReplicaProgress.WaitingForUpdate -> ConnectionPhase.WaitingForUpdate
        ReplicaProgress.WaitingForHistory -> ConnectionPhase.WaitingForHistory
    }
