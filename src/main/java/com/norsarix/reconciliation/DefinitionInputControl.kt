/*
 * Maps control kinds to wire names and parses wire strings back into kinds.
 */
package com.norsarix.reconciliation

enum class DefinitionInputControl(val wireName: String) {
    Text("text"),
    Number("number"),
    Date("date"),
    Boolean("boolean"),
    Choice("choice");

    companion object {
        /**
         * A null or unknown value yields null instead of throwing.
         */
        fun fromWire(value: String?): DefinitionInputControl? =
            entries.singleOrNull { it.wireName == value }
    }
}
