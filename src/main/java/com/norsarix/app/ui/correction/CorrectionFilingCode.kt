package com.norsarix.app.ui.correction

/** Filing refusal code with its wire name and user-facing message. */
enum class CorrectionFilingCode(
    val wireName: String,
    val message: String,
) {
    /**
     * Each wire name is a fixed snake_case string kept apart from the constant name, so renaming a
     * constant leaves its wire name unchanged.
     */
    KindRequired("kind_required", "Choose a destination Kind."),
    DestinationKindRequired(
        "destination_kind_required",
        "Choose the destination Item's Kind before using this location.",
    ),
    RootKindForbidden("root_kind_forbidden", "This Kind cannot be Filed in the Inventory root."),
    ParentKindForbidden("parent_kind_forbidden", "The proposed container cannot hold this Kind."),
    RelationCycle("relation_cycle", "This File in choice creates a loop."),
    RelationTargetMissing(
        "relation_target_missing",
        "The chosen File in Item is no longer available.",
    ),
}
