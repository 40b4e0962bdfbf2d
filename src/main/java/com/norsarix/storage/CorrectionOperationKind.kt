/*
 * Ties each correction kind to a reconciliation operation kind and looks kinds up by that
 * operation's wire name.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.SupportedOperationKind

enum class CorrectionOperationKind(val operationKind: SupportedOperationKind) {
    Item(SupportedOperationKind.CorrectItem),
    Setup(SupportedOperationKind.ReplaceSetup);

    val wireName: String get() = operationKind.wireName

    companion object {
        /**
         * Needs exactly one match, so an unknown name and a name shared by two entries both throw.
         */
        fun fromWire(value: String): CorrectionOperationKind = entries.singleOrNull { it.wireName == value }
            ?: throw IllegalArgumentException("Invalid correction operation Kind")
    }
}
