/*
 * Lists the Add workflows of retained records, each with the lowercase text used in JSON and a
 * display label. fromWire matches that text exactly, so case matters, and throws
 * IllegalArgumentException when no entry matches.
 */
package com.norsarix.app.data.model

/** The Add workflows a retained Add record can belong to. */
enum class RetainedAddFlow(
    internal val wireName: String,
    val label: String,
) {
    Manual("manual", "Manual Add"),
    Quick("quick", "Quick Add"),
    Inventorize("inventorize", "Inventorize"),
    Batch("batch", "Batch"),
    ;

    companion object {
        fun fromWire(value: String): RetainedAddFlow =
            entries.firstOrNull { it.wireName == value }
                ?: throw IllegalArgumentException("Unknown retained Add workflow")
    }
}
