/*
 * Bundles one replica operation with a code and a hidden flag.
 */
package com.norsarix.storage

data class RecoveryActivityNotice(
    val operationId: ReplicaOperationId,
    val code: String,
    val hidden: Boolean,
    val intent: ReplicaOperationDescriptor,
)
