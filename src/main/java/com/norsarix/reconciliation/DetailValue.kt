/*
 * Closed set of detail value kinds; numbers keep their decimal as a string with an optional unit,
 * and Unsupported carries a raw JSON object.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject

sealed interface DetailValue {
    data class Text(val text: String) : DetailValue

    data class Number(val decimal: String, val unit: String?) : DetailValue

    data class Date(val date: String) : DetailValue

    data class Boolean(val value: kotlin.Boolean) : DetailValue
    data class Choice(
        val choiceId: ChoiceId,
    ) : DetailValue

    data class Unsupported(val retained: JsonObject) : DetailValue
}
