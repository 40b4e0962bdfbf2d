/*
 * Maps each DetailValue variant to its ProjectedDetailValue counterpart, unwrapping the choice id
 * to its raw value; Unsupported has no projection and throws Invalid("detail_value").
 */
package com.norsarix.reconciliation

fun DetailValue.projected(): ProjectedDetailValue = when (this) {
    is DetailValue.Text -> ProjectedDetailValue.Text(text)
    is DetailValue.Number -> ProjectedDetailValue.Number(decimal, unit)
    is DetailValue.Date -> ProjectedDetailValue.Date(date)
    is DetailValue.Boolean -> ProjectedDetailValue.BooleanValue(value)
    is DetailValue.Choice -> ProjectedDetailValue.Choice(choiceId.value)
    is DetailValue.Unsupported -> throw Invalid("detail_value")
}
