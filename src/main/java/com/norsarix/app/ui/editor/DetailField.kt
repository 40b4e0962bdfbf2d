/*
 * Renders one editable detail row of an item editor as Compose UI. It never keeps the value
 * itself: every edit is a modified copy of the row passed to onRow. DetailField draws the heading
 * and a "Not set" marker, picks a field by the row's control type, and offers a button that resets
 * the value to null. A unit change on a number opens a dialog. It either relabels the number, when
 * there is no unit or the unit is being removed, or applies a rounded conversion computed by
 * RetainedAddCorrectionCodec. Extra rows can also rename themselves and edit their own choice
 * list.
 */
package com.norsarix.app.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norsarix.app.ai.AddCorrectionConversionReview
import com.norsarix.app.ai.AddCorrectionNumberValue
import com.norsarix.app.ai.RetainedAddCorrectionCodec
import com.norsarix.app.ai.RetainedDetailValue
import com.norsarix.reconciliation.ChoiceId
import com.norsarix.reconciliation.ChoiceOption
import com.norsarix.reconciliation.DetailValues
import com.norsarix.storage.Store

/**
 * Menu labels keyed by unit code; NumberField looks them up with getValue, which throws if a unit
 * from DetailValues has no entry here.
 */
private val unitLabels = mapOf(
    "mm" to "mm · Millimetres", "cm" to "cm · Centimetres", "m" to "m · Metres",
    "in" to "in · Inches", "ft" to "ft · Feet",
    "W" to "W · Watts", "kW" to "kW · Kilowatts"
)

@Composable
fun DetailField(row: ItemEditorRow, enabled: Boolean, onRow: (ItemEditorRow) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Only extra rows get an editable name; other rows show a fixed label tagged Recommended
        // or Optional.
        if (row.isExtra) {
            OutlinedTextField(row.label, { onRow(row.copy(label = it)) }, Modifier.fillMaxWidth(), enabled = enabled,
                label = { Text("Detail name") })
        } else Text("${row.label} · ${if (row.recommended) "Recommended" else "Optional"}", style = MaterialTheme.typography.titleMedium)
        if (row.value == null) Text("Not set", style = MaterialTheme.typography.bodySmall)
        when (row.control) {
            DetailControl.Text -> TextField(row, enabled, onRow)
            DetailControl.Number -> NumberField(row, enabled, onRow)
            DetailControl.Date -> DateField(row, enabled, onRow)
            DetailControl.BooleanValue -> BooleanField(row, enabled, onRow)
            DetailControl.Choice -> ChoiceField(row, enabled, onRow)
        }
        // Setting the value to null brings back the "Not set" marker and hides this button on the
        // next composition.
        if (row.value != null) TextButton({ onRow(row.withValue(null)) }, enabled = enabled) { Text(if (row.isExtra) "Clear value" else "Leave unset") }
    }
}

@Composable private fun TextField(row: ItemEditorRow, enabled: Boolean, onRow: (ItemEditorRow) -> Unit) {
    // A value of any other type shows as empty text, and the first keystroke replaces it with a
    // Text value.
    OutlinedTextField((row.value as? RetainedDetailValue.Text)?.text ?: "", { onRow(row.withValue(RetainedDetailValue.Text(it))) }, Modifier.fillMaxWidth(), enabled = enabled,
        label = { Text("Value") })
    // Storing an empty Text keeps an intentionally empty entry apart from an unset one, because
    // row.value becomes non-null.
    if (row.value == null) TextButton({ onRow(row.withValue(RetainedDetailValue.Text(""))) }, enabled = enabled) { Text("Enter text") }
}

@Composable private fun DateField(row: ItemEditorRow, enabled: Boolean, onRow: (ItemEditorRow) -> Unit) {
    val text = (row.value as? RetainedDetailValue.Date)?.date ?: ""
    // Date rows must carry a datePrecision, otherwise this throws IllegalStateException.
    val precision = checkNotNull(row.datePrecision)
    // Changing precision touches only datePrecision; the typed date is kept as is, and only the
    // field label switches to the new format.
    DetailMenu("Precision", precision.label, DatePrecision.entries.map { it to it.label }, enabled,
        { onRow(row.copy(datePrecision = it)) })
    OutlinedTextField(text, { onRow(row.withValue(RetainedDetailValue.Date(it))) }, Modifier.fillMaxWidth(),
        enabled = enabled, label = { Text("Date (${precision.format})") },
        supportingText = { Text("Use the format shown") })
}

@Composable private fun BooleanField(row: ItemEditorRow, enabled: Boolean, onRow: (ItemEditorRow) -> Unit) {
    // Null when unset or of another type, so neither chip is selected.
    val value = (row.value as? RetainedDetailValue.BooleanValue)?.value
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        listOf(true to "Yes", false to "No").forEach { (choice, label) ->
            FilterChip(value == choice, { onRow(row.withValue(RetainedDetailValue.BooleanValue(choice))) }, { Text(label) }, enabled = enabled)
        }
    }
}

@Composable private fun ChoiceField(row: ItemEditorRow, enabled: Boolean, onRow: (ItemEditorRow) -> Unit) {
    val selectedId = (row.value as? RetainedDetailValue.Choice)?.choiceId
    // Matched on id.value, so a stored id missing from the list shows as "Not set".
    val selected = row.choices.find { it.id.value == selectedId }
    val value = selected?.let(row::choiceLabel) ?: "Not set"
    // Retired choices stay listed only while they are the current selection.
    DetailMenu("Choice", value, row.choices.filterNot { it.retired == true && it != selected }
        .map { it.id.value to row.choiceLabel(it) }, enabled,
        { onRow(row.withValue(RetainedDetailValue.Choice(it))) })
    if (row.isExtra) row.choices.forEach { choice ->
        key(choice.id) {
            OutlinedTextField(choice.label, { newLabel -> onRow(row.copy(choices = row.choices.map { item ->
                if (item.id == choice.id) item.withLabel(newLabel) else item
            })) }, Modifier.fillMaxWidth(), enabled = enabled,
                label = { Text(if (choice.retired == true) "Retired Choice label" else "Choice label") })
            // Retiring only flags the option, so a stored selection still resolves and the option
            // stays editable here.
            if (choice.retired != true) TextButton({ onRow(row.copy(choices = row.choices.map { item ->
                if (item.id == choice.id) item.copy(retired = true) else item
            })) }, enabled = enabled) { Text("Retire ${choice.label}") }
        }
    }
    if (row.isExtra) {
        // Draft label survives configuration changes and is cleared once the choice is added.
        var newChoice by rememberSaveable { mutableStateOf("") }
        OutlinedTextField(newChoice, { newChoice = it }, Modifier.fillMaxWidth(), enabled = enabled,
            label = { Text("New Choice") })
        TextButton({
            // A new option gets a fresh id from Store.id() and starts with retired set to null.
            onRow(row.copy(choices = row.choices + ChoiceOption(ChoiceId(Store.id()), newChoice, null)))
            newChoice = ""
        }, enabled = enabled && newChoice.isNotBlank()) { Text("Add Choice") }
    }
}
@Composable private fun NumberField(row: ItemEditorRow, enabled: Boolean, onRow: (ItemEditorRow) -> Unit) {
    val value = row.value as? RetainedDetailValue.Number
    // Uses the stored unit when a value exists, otherwise the row's initial unit if one is
    // present.
    val unit = if (value == null) (row.initialUnit as? DetailInitialUnit.Present)?.unit else value.unit
    val decimal = value?.decimal ?: ""
    // An extra row without a quantity may take any unit; every other row is limited to units
    // compatible with its quantity.
    val units = if (row.quantity == null && row.isExtra) DetailValues.allUnits()
        else DetailValues.compatibleUnits(row.quantity)
    // Unit picked in the menu, with "" meaning unitless; while non-null, the review dialog is
    // shown.
    var target by rememberSaveable { mutableStateOf<String?>(null) }
    var places by rememberSaveable { mutableStateOf("3") }
    // The proposal and error use plain remember, so they are lost on recreation while target and
    // places are kept.
    var proposal by remember { mutableStateOf<AddCorrectionConversionReview?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    OutlinedTextField(decimal, { onRow(row.withValue(RetainedDetailValue.Number(it, unit))) }, Modifier.fillMaxWidth(),
        enabled = enabled, label = { Text("Number") })
    // The menu is disabled until a value exists; picking the current unit does nothing, and any
    // other pick resets the earlier proposal and error.
    DetailMenu("Unit", unit ?: "Unitless", listOf("" to "Unitless") + units.map { it to unitLabels.getValue(it) },
        enabled && value != null, { if (it != (unit ?: "")) { target = it; proposal = null; error = null } })
    // A chosen target unit opens a review before the value is changed.
    target?.let { chosen ->
        fun reviewRelabel() {
            val clearUnit = chosen == ""
            // With no current unit or a unit removal, the digits are kept as is; for example, "12"
            // with no unit becoming cm stores "12" cm. A real conversion, say mm to cm, stores
            // review.proposed, so it needs a computed proposal.
            val next = when {
                unit == null || clearUnit -> RetainedDetailValue.Number(decimal, if (clearUnit) null else chosen)
                else -> {
                    val review = checkNotNull(proposal)
                    RetainedDetailValue.Number(review.proposed, chosen)
                }
            }
            var updated = row.withValue(next)
            // An extra row with no quantity adopts the quantity of its first chosen unit, which
            // limits later menus to compatible units.
            if (row.isExtra && row.quantity == null && !clearUnit) {
                updated = updated.copy(quantity = DetailValues.quantityOf(chosen))
            }
            onRow(updated)
            // Closing the dialog leaves proposal set, but the next unit pick clears it.
            target = null
        }
        fun review() {
            try {
                // places.toInt() may throw NumberFormatException; it is caught together with codec
                // failures and shown as the same message.
                val review = RetainedAddCorrectionCodec.reviewConversion(
                    AddCorrectionNumberValue(decimal, unit), chosen, places.toInt()
                )
                proposal = review
                error = null
            } catch (e: Exception) {
                error = "Use a valid number, compatible unit, and 0–30 decimal places."
            }
        }
        AlertDialog({ target = null }, {
            // A relabel can be applied at once; a conversion only after a proposal has been
            // calculated.
            TextButton({ reviewRelabel() }, enabled = unit == null || chosen == "" || proposal != null) {
                Text("Apply")
            }
        }, dismissButton = { TextButton({ target = null }) { Text("Cancel") } },
            title = { Text(if (unit == null || chosen == "") "Review unit meaning" else "Review conversion") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text("Current: $decimal ${unit ?: "(unitless)"}")
                if (unit == null || chosen == "") Text(
                    "Keep the number $decimal and ${if (chosen == "") "remove its unit" else "assign $chosen as its meaning"}. " +
                        "This does not calculate a conversion."
                )
                else {
                    // Editing the decimal places drops the proposal, so Apply stays disabled until
                    // the conversion is recalculated.
                    OutlinedTextField(places, { places = it; proposal = null },
                        label = { Text("Decimal places") })
                    TextButton({ review() }) { Text("Calculate exact conversion") }
                    proposal?.let {
                        // Shows both the exact and the proposed result, and whether rounding
                        // changed the proposed figure.
                        Text("Exact: ${it.exact} $chosen\nProposed: ${it.proposed} $chosen\n" +
                            if (it.rounded) "Rounded using half-even rounding" else "No rounding needed")
                    }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            } }
        )
    }
}
