/*
 * Lists the five detail input kinds, each with a wire name and a display label.
 */
package com.norsarix.app.ui.editor

enum class DetailControl(val wireName: String, val label: String) {
    Text("text", "Text"),
    Number("number", "Number"),
    Date("date", "Date"),
    BooleanValue("boolean", "Yes/No"),
    Choice("choice", "Choice"),
}
