/*
 * Input control kinds, each pairing a lowercase wire name with a display label.
 */
package com.norsarix.app.ai

enum class AddCorrectionControl(val wireName: String, val label: String) {
    Text("text", "Text"),
    Number("number", "Number"),
    Date("date", "Date"),
    BooleanValue("boolean", "Yes / No"),
    Choice("choice", "Choice"),
}
