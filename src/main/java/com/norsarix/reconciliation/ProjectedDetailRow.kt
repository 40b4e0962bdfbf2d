/*
 * A row is either standard, with a definitionId, or extra, with none. The init checks reject
 * contradictory combinations when the row is built, by throwing IllegalArgumentException.
 */
package com.norsarix.reconciliation

/** One rendering-neutral Detail row: its control and read presentation. */
data class ProjectedDetailRow(
    val detailId: String?,
    val definitionId: String?,
    val label: String,
    val control: ProjectedDetailControl,
    val recommended: Boolean,
    val quantity: String?,
    val choices: List<ChoiceOption>,
    val value: ProjectedDetailValue?,
    override val display: String,
    val retiredChoice: Boolean,
    val initialUnit: ProjectedInitialUnit,
) : DetailReadRow {
    init {
        require(definitionId != null || detailId != null) { "Detail projection has no identity" }
        // For example, definitionId "d" with detailId null and a non-null value fails here,
        // because an unsaved row cannot carry a value.
        require(detailId != null || value == null) { "Unsaved Detail projection has a value" }
        require(definitionId != null || value != null) { "Extra Detail projection has no value" }
        require(definitionId != null || !recommended) { "Extra Detail cannot be recommended" }
        require(control == ProjectedDetailControl.Number || quantity == null) {
            "Only a Number Detail has a quantity"
        }
        require(control == ProjectedDetailControl.Choice || choices.isEmpty()) {
            "Only a Choice Detail has Choices"
        }
        // Choices are unique by id: two options with the same id shrink the set below the list
        // size and fail.
        require(choices.map(ChoiceOption::id).toSet().size == choices.size) {
            "Detail projection repeats a Choice"
        }
        require(
            initialUnit is ProjectedInitialUnit.Absent ||
                (control == ProjectedDetailControl.Number && definitionId != null),
        ) { "Only a standard Number Detail has an initial unit" }
    }

    /**
     * Derived from definitionId alone, so it matches the extra rules checked in init.
     */
    val isExtra: Boolean
        get() = definitionId == null
}
