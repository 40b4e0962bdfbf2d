/*
 * Exposes review wire encoding and unit-to-quantity lookup as top-level helpers.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject

fun ConversionReview.toWire(): JsonObject = DetailValueConversionCodec.encode(this)

fun unitQuantity(unit: String?): String? = DetailValues.quantityOf(unit)
