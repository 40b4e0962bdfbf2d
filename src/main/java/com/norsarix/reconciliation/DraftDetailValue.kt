/*
 * Describes a detail's value; every part except the retained field is a Result and may fail
 * separately.
 */
package com.norsarix.reconciliation

data class DraftDetailValue(
    val control: Result<DraftDetailControl>,
    val display: Result<DraftDisplayValue>,
    val choiceToken: Result<DraftChoiceToken>,
    val extraQuantity: Result<String?>,
    val retained: RetainedDraftField
)
