/*
 * Names the Detail controls a bundled catalog may use, each matched by its exact wire string; any
 * other string throws.
 */
package com.norsarix.reconciliation

internal enum class StarterDetailControl(val wireName: String) {
    Text("text"),
    Date("date"),
    Number("number");

    companion object {
        fun fromWire(value: String): StarterDetailControl =
            entries.singleOrNull { it.wireName == value }
                ?: error("unsupported bundled version-1 Detail control")
    }
}
