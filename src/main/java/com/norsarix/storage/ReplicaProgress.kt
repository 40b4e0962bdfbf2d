/*
 * Three progress states a replica can be in, carrying no data.
 */
package com.norsarix.storage

enum class ReplicaProgress {
    Ready,
    WaitingForUpdate,
    WaitingForHistory
}
