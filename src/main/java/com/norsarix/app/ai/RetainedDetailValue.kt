/*
 * Closed set of typed values that a retained item detail can hold.
 */
package com.norsarix.app.ai

sealed interface RetainedDetailValue {
    data class Text(
        val text: String,
    ) : RetainedDetailValue

    /**
     * Decimal is held as text rather than a numeric type; unit may be absent.
     */
    data class Number(
        val decimal: String,
        val unit: String?,
    ) : RetainedDetailValue

    data class Date(
        val date: String,
    ) : RetainedDetailValue

    data class BooleanValue(
        val value: Boolean,
    ) : RetainedDetailValue

    /**
     * Points to a RetainedChoiceOption by its id rather than copying its label.
     */
    data class Choice(
        val choiceId: String,
    ) : RetainedDetailValue
}
