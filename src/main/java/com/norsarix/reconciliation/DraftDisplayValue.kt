/*
 * Either a literal DetailValue, or a marker that a choice is shown.
 */
package com.norsarix.reconciliation

sealed interface DraftDisplayValue {
    data class Literal(val value: DetailValue) : DraftDisplayValue
    data object Choice : DraftDisplayValue
}
