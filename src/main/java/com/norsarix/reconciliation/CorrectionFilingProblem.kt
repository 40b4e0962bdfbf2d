/*
 * Lists correction filing problems, each carrying the snake_case name that stands for it on the
 * wire.
 */
package com.norsarix.reconciliation

enum class CorrectionFilingProblem(
    val wireName: String,
) {
    KindRequired("kind_required"),
    DestinationKindRequired("destination_kind_required"),
    RootKindForbidden("root_kind_forbidden"),
    ParentKindForbidden("parent_kind_forbidden"),
    RelationCycle("relation_cycle"),
    RelationTargetMissing("relation_target_missing"),
}
