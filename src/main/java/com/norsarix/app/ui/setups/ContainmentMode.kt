/*
 * Three containment choices, each paired with the label shown for it.
 */
package com.norsarix.app.ui.setups

enum class ContainmentMode(val label: String) {
    Any("Any Kind"),
    Selected("Selected Kinds"),
    None("No Filed-in Items")
}
