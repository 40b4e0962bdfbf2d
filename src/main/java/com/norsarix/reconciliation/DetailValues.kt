/*
 * Converts exact decimal strings between units of one quantity, using a fixed table of rational
 * factors to a base unit. convertNumber validates the input, forms the exact ratio with BigInteger
 * and rounds it half-to-even. convert wraps that for Gson objects.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject
import java.math.BigInteger

object DetailValues {
    /**
     * Unit size in the base unit as a fraction: in = 127/5000 m.
     */
    private data class Unit(val quantity: String, val numerator: Int, val denominator: Int)
    private val units = linkedMapOf(
        "mm" to Unit("length", 1, 1000),
        "cm" to Unit("length", 1, 100),
        "m" to Unit("length", 1, 1),
        "in" to Unit("length", 127, 5_000),
        "ft" to Unit("length", 381, 1_250),
        "W" to Unit("power", 1, 1),
        "kW" to Unit("power", 1_000, 1),
    )

    fun compatibleUnits(quantity: String?): List<String> =
        units.filterValues { it.quantity == quantity }.keys.toList()

    fun allUnits(): List<String> = units.keys.toList()

    fun quantityOf(unit: String?): String? = units[unit]?.quantity

    fun convert(value: JsonObject, target: String, places: Int): JsonObject =
        convertNumber(DetailValueConversionCodec.number(value), target, places).toWire()

    internal fun convertNumber(
        value: DetailValue.Number,
        target: String,
        places: Int,
    ): ConversionReview {
        val decimal = value.decimal
        // Accepts only plain decimals: an optional minus, no leading zeros, no exponent and no
        // plus sign; the length cap bounds the BigInteger work.
        requireWire(decimal.length <= 256 && decimal.matches(Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?")), "number_value")
        val sourceName = value.unit
        val source = units[sourceName] ?: throw Invalid("conversion_requires_known_units")
        val destination = units[target] ?: throw Invalid("conversion_requires_known_units")
        requireWire(
            unitQuantity(sourceName) == unitQuantity(target) && places in 0..30,
            "incompatible_conversion",
        )
        // 1.5 becomes 15 over 10^1, which keeps value * source/destination exact.
        val scale = decimal.substringAfter('.', "").length
        val digits = BigInteger(decimal.replace(".", ""))
        val numerator = digits * source.numerator.toBigInteger() * destination.denominator.toBigInteger()
        val denominator = BigInteger.TEN.pow(scale) * source.denominator.toBigInteger() *
            destination.numerator.toBigInteger()
        // 1.5 in to cm: 190500/50000 reduces by 500 to 381/100.
        val gcd = numerator.gcd(denominator)
        val reduced = numerator / gcd
        val reducedDenominator = denominator / gcd
        // Dividing the shifted value truncates: 381*100/100 gives 381 with remainder 0, so 3.81.
        val scaled = reduced.abs() * BigInteger.TEN.pow(places)
        val quotientAndRemainder = scaled.divideAndRemainder(reducedDenominator)
        var quotient = quotientAndRemainder[0]
        val remainder = quotientAndRemainder[1]
        // Round half to even on the magnitude; the sign is put back afterwards.
        val twice = remainder * BigInteger.TWO
        // Exact ties go to an even quotient: 2 stays 2, 3 becomes 4.
        val roundUp = twice > reducedDenominator || twice == reducedDenominator && quotient.testBit(0)
        if (roundUp) quotient += BigInteger.ONE
        // Keeps a leading zero: quotient 5 at two places gives 005, then 0.05.
        val padded = quotient.toString().padStart(places + 1, '0')
        // Results that round to zero drop the minus: -0.001 at two places gives 0.00.
        val sign = if (reduced.signum() < 0 && quotient.signum() != 0) "-" else ""
        val proposed = sign + if (places == 0) padded else padded.dropLast(places) + "." + padded.takeLast(places)
        // Carries the exact reduced ratio beside the rounded text; a nonzero remainder marks the
        // result as inexact.
        return ConversionReview(value, target, "$reduced/$reducedDenominator", proposed, remainder != BigInteger.ZERO, true)
    }
}
