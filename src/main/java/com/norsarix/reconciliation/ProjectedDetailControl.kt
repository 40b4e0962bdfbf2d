package com.norsarix.reconciliation

/** The display control a Detail value is edited with. */
enum class ProjectedDetailControl(val wireName: String) {
    /**
     * wireName is the serialized form, so renaming a constant leaves the wire unchanged.
     */
    Text("text"),
    Number("number"),
    Date("date"),
    BooleanValue("boolean"),
    Choice("choice"),
}
