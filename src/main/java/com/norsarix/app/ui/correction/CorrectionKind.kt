/*
 * Pairs each correction type with the fixed string name it carries.
 */
package com.norsarix.app.ui.correction

enum class CorrectionKind(val wireName: String) {
    Item("item.correct"),
    SetupReplacement("setup.replace"),
}
