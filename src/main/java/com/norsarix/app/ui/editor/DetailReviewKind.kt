/*
 * Names the four detail review actions, each carrying a dotted wire name plus user-facing title
 * and explanation text; the entries line up one-to-one with the DetailReviewBody variants.
 */
package com.norsarix.app.ui.editor

enum class DetailReviewKind(
    val wireName: String,
    val title: String,
    val explanation: String,
) {
    Promote(
        wireName = "detail.promote",
        title = "Use for this Kind",
        explanation = "Create a standard for this Kind. Selected Items keep their own reviewed values; other extras stay separate.",
    ),
    /**
     * The explanation separates value cases: empty Text is dropped, while zero and No count as
     * real values and are kept.
     */
    Retire(
        wireName = "detail.retire",
        title = "Retire standard Detail",
        explanation = "Remove this standard from every Kind using it. Nonempty values become separate extras. Empty Text is removed; zero and No are preserved.",
    ),
    RenameChoice(
        wireName = "detail.choice.rename",
        title = "Rename Choice",
        explanation = "Update this Choice's label everywhere it is used. Each selected value keeps its identity.",
    ),
    /**
     * Unlike Retire, this blocks only new selections and keeps existing ones shown as retired.
     */
    RetireChoice(
        wireName = "detail.choice.retire",
        title = "Retire Choice",
        explanation = "Remove this Choice from new selections. Existing selections remain visible as retired.",
    ),
}
