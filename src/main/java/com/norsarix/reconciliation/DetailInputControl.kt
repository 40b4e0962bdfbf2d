/*
 * Lists the input control kinds with their wire names, and maps a wire name back to its kind.
 */
package com.norsarix.reconciliation

internal enum class DetailInputControl(
    val wireName: String,
) {
    Text("text"),
    Number("number"),
    Date("date"),
    Boolean("boolean"),
    Choice("choice"),
    ;

    companion object {
        /**
         * Returns null when no entry has this wire name.
         */
        fun fromWire(value: String): DetailInputControl? =
            entries.singleOrNull { it.wireName == value }
    }
}
