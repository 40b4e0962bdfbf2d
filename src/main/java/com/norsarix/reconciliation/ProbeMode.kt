/*
 * Lists every probe mode the request codec accepts, each paired with the exact string that selects
 * it in a request's mode field. Decoding looks modes up by that string, so changing a wireName
 * changes which requests reach a mode.
 */
package com.norsarix.reconciliation

enum class ProbeMode(val wireName: String) {
    Reconcile("reconcile"),
    CorrectionPropose("correction.propose"),
    CorrectionFiling("correction.filing"),
    CorrectionProposeAll("correction.propose-all"),
    RelationshipOptions("relationships.options"),
    RelatedLocations("related.locations"),
    Relationships("relationships"),
    DeleteReview("delete.review"),
    MoveOptions("move.options"),
    Search("search"),
    PresetChange("preset.change"),
    SetupStarter("setup.starter"),
    SetupAssign("setup.assign"),
    SetupExtract("setup.extract"),
    SetupCustomize("setup.customize"),
    Promotion("promotion"),
    Details("details"),
    Convert("convert"),
    Encoding("encoding"),
    Timeline("timeline");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Search" or "search " is rejected; any unknown
         * name throws IllegalStateException with message unsupported_probe_mode.
         */
        fun fromWire(value: String): ProbeMode =
            entries.singleOrNull { it.wireName == value }
                ?: throw IllegalStateException("unsupported_probe_mode")
    }
}
