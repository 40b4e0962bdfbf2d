/*
 * Lets the user convert an entered number to another compatible unit, preview the exact and
 * proposed results, and pass the reviewed conversion back through onReview. The button seeds and
 * opens a dialog. Unit chips and a decimal-places field feed CorrectionCodec.reviewConversion, and
 * its result is held as proposal until the user confirms it. Any change to the unit or the places
 * clears proposal, so confirmation stays disabled until the current inputs are calculated again.
 * Opening, cancelling, precision edits and calculation are each reported through
 * getSession().action.
 */
package com.norsarix.app.ui.correction

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norsarix.app.session.getSession
import com.norsarix.reconciliation.DetailValues

/**
 * The caller owns the applied conversion. This composable only proposes a new value through
 * onReview, or null to go back to the original.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CorrectionConversionEditor(
    source: CorrectionNumberValue,
    quantity: String?,
    conversion: CorrectionConversion?,
    enabled: Boolean,
    onReview: (CorrectionConversion?) -> Unit,
) {
    // open, target and places use rememberSaveable and survive recreation. proposal and error do
    // not, so a reopened dialog has no proposal and its confirm button stays disabled.
    var open by rememberSaveable { mutableStateOf(false) }
    var target by rememberSaveable { mutableStateOf(source.unit) }
    // Places is kept as raw text so partial input can be typed. It is parsed only when calculating
    // or confirming.
    var places by rememberSaveable { mutableStateOf("3") }
    // The remember is keyed on source, so a new source value discards any proposal computed for
    // the old one.
    var proposal by remember(source) { mutableStateOf<CorrectionConversionReview?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    Text(
        "Original: ${source.decimal} ${source.unit ?: "(unitless)"}",
    )
    conversion?.let {
        Text(
            "Reviewed value: ${it.review.proposed} ${it.targetUnit}",
        )
        // Passing null asks the caller to drop the conversion and keep the original value.
        TextButton(onClick = { onReview(null) }, enabled = enabled) { Text("Original value") }
    }
    // Only a value with an entered unit can be converted. A unitless value gets an explanation
    // instead of the button.
    if (source.unit == null) {
        Text(
            "This value has no entered unit. It keeps its original meaning.",
        )
    } else {
        // Reseeds the dialog from the applied conversion, so reopening shows the earlier choice.
        // For example, places 2 becomes "2". With no conversion it falls back to the source unit
        // and "3".
        OutlinedButton(
            onClick = {
                getSession().action("correction.openConversion")
                target = conversion?.targetUnit ?: source.unit
                places = conversion?.places?.toString() ?: "3"
                proposal = null
                error = null
                open = true
            },
            modifier = Modifier.testTag("correction.convert"),
            enabled = enabled,
        ) { Text("Convert acquired value") }
    }
    if (open) AlertDialog(
        onDismissRequest = {
            getSession().action("correction.cancelConversion")
            open = false
        },
        title = { Text("Convert acquired value") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Original: ${source.decimal} ${source.unit}")
                Text("Convert to")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Picking a chip clears the proposal and error, because the old result belongs
                    // to a different unit.
                    CorrectionConversionUnits(
                        quantity,
                        target,
                        onTarget = { target = it; proposal = null; error = null },
                        onError = { error = it },
                    )
                }
                // Every keystroke clears the proposal, so a result never sits next to places it
                // was not computed with.
                OutlinedTextField(
                    value = places,
                    onValueChange = {
                        getSession().action("correction.conversionPrecision")
                        places = it
                        proposal = null
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth().testTag("correction.places"),
                    label = { Text("Decimal places") },
                )
                TextButton(
                    onClick = {
                        getSession().action("correction.calculateConversion")
                        try {
                            // Three things can throw here: checkNotNull if no unit is chosen,
                            // toInt for text such as "" or "2.5", and reviewConversion itself.
                            // Each lands in the catch.
                            proposal = CorrectionCodec.reviewConversion(
                                source,
                                checkNotNull(target),
                                places.toInt(),
                            )
                            error = null
                        } catch (e: Exception) {
                            proposal = null
                            // Every failure shows this one message, whatever the cause.
                            error = "Choose a compatible unit and 0–30 decimal places."
                        }
                    },
                    modifier = Modifier.testTag("correction.calculate"),
                ) { Text("Calculate conversion") }
                // Exact is the unrounded conversion and Proposed is the value that confirming
                // would apply.
                proposal?.let {
                    Text("Exact: ${it.exact} $target")
                    Text("Proposed: ${it.proposed} $target")
                    Text(
                        if (it.rounded) "Rounded using half-even rounding" else "No rounding needed",
                    )
                }
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onReview(CorrectionConversion(checkNotNull(target), places.toInt(), checkNotNull(proposal)))
                    open = false
                },
                modifier = Modifier.testTag("correction.useConversion"),
                enabled = enabled && proposal != null,
            ) { Text("Use reviewed value") }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    getSession().action("correction.cancelConversion")
                    open = false
                },
            ) { Text("Cancel") }
        },
    )
}

// The units the value's quantity can be converted to; none means it cannot be converted.
@Composable
private fun CorrectionConversionUnits(quantity: String?, target: String?, onTarget: (String) -> Unit, onError: (String?) -> Unit) {
    // The compatible units come from the value's quantity. An empty list means no chips are drawn.
    val units = DetailValues.compatibleUnits(quantity)
    // Keyed on the list, so the error is raised once per distinct units result. A non-empty list
    // does not clear an error set here.
    LaunchedEffect(units) { if (units.isEmpty()) onError("No unit can hold this value.") }
    // A chip shows as selected when its unit equals the current target.
    units.forEach { unit ->
        FilterChip(
            selected = unit == target,
            onClick = { onTarget(unit) },
            label = { Text(unit) },
            modifier = Modifier.testTag("correction.unit.$unit"),
        )
    }
}
