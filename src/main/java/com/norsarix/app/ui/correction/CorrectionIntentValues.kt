/*
 * Shows a collapsible, read-only view of a correction's stored values, setting each item's
 * original state beside its proposed repair. The expected Setup is always the source; the
 * replacement Setup is the target only when the body is a SetupReplacement, so for other bodies
 * both lookups use the same Setup. For each repair, the item, kind, filing and detail mappings are
 * listed. The private helpers resolve detail labels and values against the source Setup. Failed
 * lookups print "Unavailable" text rather than failing.
 */
package com.norsarix.app.ui.correction

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.norsarix.app.ai.RetainedDetailValue
import com.norsarix.app.ai.RetainedItemDetail
import com.norsarix.app.session.session
import com.norsarix.app.ui.setups.SetupSummary
import com.norsarix.reconciliation.ChoiceId
import com.norsarix.reconciliation.ChoiceOption
import com.norsarix.reconciliation.DefinitionControl
import com.norsarix.reconciliation.DetailDefinition
import com.norsarix.reconciliation.KindId
import com.norsarix.reconciliation.Setup

@Composable fun CorrectionIntentValues(intent: CorrectionOperation, inventory: CorrectionInventory) {
       // Keyed on intent.id, so a different intent starts collapsed; rememberSaveable keeps the
       // flag across configuration changes.
       var expanded by rememberSaveable (intent.id) { mutableStateOf(false) }
       TextButton(onClick = { session.action("correction.showOriginal"); expanded = !expanded }) {
            Text(if (expanded) "Hide original correction" else "Show original correction")
       }
       // The toggle button always renders, but nothing below it does while collapsed.
       if (!expanded) return@CorrectionIntentValues
       val sourceSetup = intent.body.expectedSetup
       val targetSetup = (intent.body as? CorrectionBody.SetupReplacement)?.setup ?: sourceSetup
       Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (intent.body is CorrectionBody.SetupReplacement) {
                 Text("Original proposed Setup", style = MaterialTheme.typography.titleMedium)
                 // The full proposed Setup is shown before the per-item repairs only for
                 // replacement bodies.
                 SetupSummary(intent.body.setup)
            }
            intent.body.repairs.forEach { repair ->
                 val source = repair.expected
                 val oldKind = sourceSetup.kinds[KindId(source.kindId)]
                 // A null repair.kindId leaves newKind null, so every mapped destination below for
                 // this repair shows "Unavailable Detail".
                 val newKind = repair.kindId?.let { targetSetup.kinds[KindId(it)] }
                 Text("${inventory.items[repair.itemId]?.name ?: "Unavailable Item"} · Item ID: ${repair.itemId}", style = MaterialTheme.typography.titleMedium)
                 Text("Original Kind: ${oldKind?.label ?: "Unavailable Kind"} · Kind ID: ${source.kindId}")
                 Text("Proposed Kind: ${newKind?.label ?: "Unavailable Kind"} · Kind ID: ${repair.kindId ?: "Unassigned"}")
                 Text("Original File in: ${inventory.locationLabel(source.filing)}")
                 Text("Proposed File in: ${inventory.locationLabel(repair.filing)}")
                 source.details.forEach { detail ->
                      val sourceDefinition = definition(sourceSetup, source.kindId, detail)
                      Text("Original ${sourceDefinition?.label ?: detail.label ?: "Unavailable Detail"}: ${displayValue(detail, sourceDefinition)}")
                      Text("Detail ID: ${detail.id}", style = MaterialTheme.typography.bodySmall)
                      (detail.value as? RetainedDetailValue.Choice)?.let { Text("Original Choice ID: ${it.choiceId}", style = MaterialTheme.typography.bodySmall) }
                      // singleOrNull returns null both when no mapping has this detail ID and when
                      // several do, so duplicates also show "No saved mapping".
                      val value = repair.mappings.singleOrNull { it.detailId == detail.id }
                      if (value == null) Text("No saved mapping") else {
                           // The destination is looked up only in the proposed kind, so the
                           // original kind's definitions are never used here.
                           val destination = value.definitionId?.let { id ->
                                newKind?.details?.singleOrNull { it.id.value == id }
                           }
                           // A null definitionId means the detail is kept as an extra rather than
                           // mapped to a definition.
                           Text(if (value.definitionId == null) "Proposed: keep as extra" else "Proposed: ${destination?.label ?: "Unavailable Detail"} · Definition ID: ${value.definitionId}")
                           // The choice label resolves only when the destination's control is a
                           // Choice; otherwise it reads "Unavailable Choice", but the ID still
                           // shows.
                           value.choiceId?.let { Text("Proposed Choice: ${(destination?.control as? DefinitionControl.Choice)?.options?.singleOrNull { option -> option.id.value == it }?.label ?: "Unavailable Choice"} · Choice ID: $it") }
                           value.conversion?.let { Text("Proposed conversion: ${it.review.proposed} ${it.targetUnit}"); Text("Exact: ${it.review.exact} · ${if (it.review.rounded) "Rounded" else "Exact value"}") }
                      }
                 }
                 HorizontalDivider()
            }
       }
}

/**
 * Returns null when the detail has no definitionId, the kind is absent, or the kind has zero or
 * several details with that ID.
 */
private fun definition(setup: Setup, kindId: String, detail: RetainedItemDetail) = detail.definitionId?.let { id -> setup.kinds[KindId(kindId)]?.details?.singleOrNull { it.id.value == id } }
/**
 * Number values append the unit after a space only when it is present, so decimal 2.5 with unit kg
 * gives "2.5 kg" and without a unit gives "2.5".
 */
private fun displayValue(detail: RetainedItemDetail, definition: DetailDefinition?): String = when (val value = detail.value) {
       is RetainedDetailValue.Text -> value.text.ifEmpty { "Empty Text" }
       is RetainedDetailValue.Number -> "${value.decimal}${value.unit?.let { " $it" }.orEmpty()}"
       is RetainedDetailValue.Date -> value.date
       is RetainedDetailValue.BooleanValue -> if (value.value) "Yes" else "No"
       is RetainedDetailValue.Choice -> {
            // Falls back to the choices retained with the detail when the definition has no choice options
            val options = (definition?.control as? DefinitionControl.Choice)?.options ?: detail.choices.orEmpty().map { ChoiceOption(ChoiceId(it.id), it.label, it.retired) }
            // An absent or duplicated choice ID yields "Unavailable Choice"; a single match that
            // is retired gets the " (retired)" suffix.
            val option = options.singleOrNull { it.id.value == value.choiceId }
            "${option?.label ?: "Unavailable Choice"}${if (option?.retired == true) " (retired)" else ""}"
       }
}
