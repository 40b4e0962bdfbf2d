/*
 * Each variant holds one kind of projected detail value. A Number keeps its decimal as a string,
 * and its unit may be null.
 */
package com.norsarix.reconciliation

sealed interface ProjectedDetailValue {
    data class Text(val text: String) : ProjectedDetailValue
    data class Number(val decimal: String, val unit: String?) : ProjectedDetailValue
    data class BooleanValue(val value: Boolean) : ProjectedDetailValue
    data class Date(val date: String) : ProjectedDetailValue
    data class Choice(val choiceId: String) : ProjectedDetailValue
}
