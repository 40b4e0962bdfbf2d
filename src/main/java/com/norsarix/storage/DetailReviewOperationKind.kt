/*
 * Names the four detail review operations and maps each to a SupportedOperationKind, whose wire
 * name is this kind's serialized form.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.SupportedOperationKind

enum class DetailReviewOperationKind(val operationKind: SupportedOperationKind) {
    Promote(SupportedOperationKind.PromoteDetail),
    Retire(SupportedOperationKind.RetireDetail),
    RenameChoice(SupportedOperationKind.RenameDetailChoice),
    RetireChoice(SupportedOperationKind.RetireDetailChoice);

    val wireName: String get() = operationKind.wireName

    companion object {
        /**
         * Throws unless exactly one entry has this wire name, so unknown names are rejected.
         */
        fun fromWire(value: String): DetailReviewOperationKind = entries.singleOrNull { it.wireName == value }
            ?: throw IllegalArgumentException("Invalid Detail review Kind")
    }
}
