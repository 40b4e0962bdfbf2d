package com.norsarix.reconciliation

/**
 * A field a search matched, with its wire name.
 */
enum class SearchMatchField(val wireName: String) {
    /**
     * Constant names may change freely; wire names are the serialized form.
     */
    Name("name"),
    Description("description"),
    Details("details"),
    Owner("owner"),
}
