/*
 * Maps each hold reason to its wire string and parses strings back.
 */
package com.norsarix.storage

enum class ReplicaRetentionReason(internal val wireName: String) {
    TransferPending("transfer_pending"),
    UnknownOperation("unknown_operation"),
    UnknownSchema("unknown_schema"),
    SequenceGap("sequence_gap");

    companion object {
        fun fromWire(value: String): ReplicaRetentionReason {
            // Names must match exactly; an unmatched string throws rather than defaulting.
            return entries.singleOrNull { it.wireName == value }
                ?: throw IllegalArgumentException("Unknown synchronization hold reason")
        }
    }
}
