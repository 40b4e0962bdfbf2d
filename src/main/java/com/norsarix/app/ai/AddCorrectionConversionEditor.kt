/*
 * Lets the user review converting a number into another unit before applying it. It shows the
 * original value and any accepted conversion, with a way back to the original. When the source has
 * a unit, it adds buttons for the units compatible with quantity, a decimal-places field and a
 * Calculate button that asks RetainedAddCorrectionCodec for a review. The review is held locally
 * and reaches the caller through onConversion only when the user taps "Use reviewed value".
 * Picking a unit or editing places drops the review, so the review on screen always belongs to the
 * current target and places.
 */
package com.norsarix.app.ai

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.norsarix.reconciliation.DetailValues

/**
 * Reviews converting a retained Number into a unit of the mapped definition's [quantity]. Only a
 * calculated review can be used; null goes back to the original value.
 */
@Composable
fun AddCorrectionConversionEditor(
    source: AddCorrectionNumberValue,
    quantity: String?,
    conversion: AddCorrectionConversion?,
    enabled: Boolean,
    onConversion: (AddCorrectionConversion?) -> Unit,
) {
    // Saveable and keyed by source, so the choice survives recreation and resets for a new source.
    // It starts from the accepted conversion's unit, else the source's own unit.
    var target by rememberSaveable(source) { mutableStateOf(conversion?.targetUnit ?: source.unit) }
    var places by rememberSaveable(source) { mutableStateOf(conversion?.places?.toString() ?: "3") }
    // review and error use plain remember, so they are lost on recreation and need a new
    // Calculate.
    var review by remember(source) { mutableStateOf<AddCorrectionConversionReview?>(null) }
    var error by remember(source) { mutableStateOf<String?>(null) }
    Text("Original: ${source.decimal} ${source.unit ?: "(unitless)"}")
    conversion?.let {
        Text("Reviewed value: ${it.review.proposed} ${it.targetUnit}")
        TextButton(onClick = { onConversion(null) }, enabled = enabled) { Text("Original value") }
    }
    // Without an entered unit there is nothing to convert from.
    if (source.unit == null) return
    for (unit in DetailValues.compatibleUnits(quantity)) {
        OutlinedButton(onClick = { target = unit; review = null }, enabled = enabled) {
            Text(addCorrectionLabel(unit, unit == target))
        }
    }
    OutlinedTextField(
        value = places,
        onValueChange = { places = it; review = null },
        enabled = enabled,
        label = { Text("Decimal places") },
    )
    TextButton(
        onClick = {
            review = try {
                // places.toInt() throws for text such as "2.5" or "" and is caught below along
                // with any failure from the codec.
                RetainedAddCorrectionCodec.reviewConversion(source, checkNotNull(target), places.toInt())
                    .also { error = null }
            } catch (e: Exception) {
                // Clears the review so that a stale proposal can't be used after a failed
                // calculation.
                error = "Choose a compatible unit and 0–30 decimal places."
                null
            }
        },
        enabled = enabled,
        modifier = Modifier.testTag("addCorrection.calculate"),
    ) { Text("Calculate conversion") }
    review?.let {
        Text("Proposed: ${it.proposed} ${it.targetUnit}")
        TextButton(
            onClick = { onConversion(AddCorrectionConversion(it.targetUnit, places.toInt(), it)) },
            enabled = enabled,
        ) { Text("Use reviewed value") }
    }
    // The error stays until the next successful calculation; picking another unit does not clear
    // it.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
