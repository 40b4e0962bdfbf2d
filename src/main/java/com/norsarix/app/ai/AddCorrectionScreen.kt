/*
 * Shows a review screen for correcting an added item. The user picks one Kind, maps each detail,
 * and picks a filing location or none, then saves or cancels. All data arrives in a
 * RetainedAddCorrection plus the busy and error values, and every choice leaves through a
 * callback, so the screen keeps no state of its own and redraws when the caller passes an updated
 * review. One set of readiness checks decides which cards can be tapped, whether Save is enabled
 * and which blocking reason is read out. Two small helpers draw a definition or a choice with a
 * Selected marker and its ID.
 */
package com.norsarix.app.ai

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Stateless screen: each tap only calls onKind, onMapping, onLocation, onApply or onCancel, and
 * the caller must pass a new review for the selection marks to move.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun AddCorrectionScreen(
    review: RetainedAddCorrection,
    busy: Boolean,
    error: String?,
    onKind: (String) -> Unit,
    onMapping: (AddCorrectionMapping) -> Unit,
    onLocation: (String?) -> Unit,
    onApply: () -> Unit,
    onCancel: () -> Unit,
    onBack: () -> Unit,
) {
    // Back is swallowed while a save is in progress.
    BackHandler {
        if (!busy) {
            onBack()
        }
    }
    // Used for both the Kind cards and the location cards. With busy false but currentSetupMatches
    // false, the choices stay locked, so nothing can be picked against an outdated Setup. Cancel
    // does not check this flag.
    val selectionsEnabled = !busy && review.currentSetupMatches

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding(),
    ) {
        Text(
            "Kind and File in",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.headlineMedium,
        )
        // Shown only when the caller passes a non-null message. The test tag lets UI tests find
        // it.
        error?.let {
            Text(
                it,
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .testTag("addCorrection.error"),
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (!review.currentSetupMatches) {
            Text(
                "The Setup changed. Cancel this review and reopen Kind and File in to review the current choices.",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }

        // The weight makes the list fill the height left under the title and banners, so only the
        // list scrolls.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("addCorrection.content"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item("intro") {
                Text(
                    "Here is the item as you entered it. Pick the kind that best fits the item itself, then choose each detail, then choose a filing location or leave it unfiled. We will only create new organizing groups after you confirm those choices.",
                )
            }

            for (kind in review.kinds) {
                // LazyColumn needs unique item keys, so each kind id must be unique within
                // review.kinds.
                item("kind:${kind.id}") {
                    val selected = review.selectedKindId == kind.id
                    // The stale warning appears only on the Kind that is currently selected. Other
                    // options never show it, whatever the outcome.
                    val stale = selected && review.selectedKindOutcome == "staleKind"
                    // The card and its radio button both call onKind with the same id, so a tap
                    // anywhere on the card selects that Kind.
                    Card(
                        onClick = { onKind(kind.id) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics {
                                // For example, a selected kind labelled Tool is read as "Selected
                                // Kind: Tool."
                                contentDescription =
                                    "${if (selected) "Selected Kind" else "Kind option"}: ${kind.label}."
                            }
                            .testTag("addCorrection.kind.${kind.id}"),
                        enabled = selectionsEnabled,
                    ) {
                        Row(
                            Modifier.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = selected,
                                onClick = { onKind(kind.id) },
                                enabled = selectionsEnabled,
                            )
                            Column(
                                Modifier
                                    .weight(1f)
                                    .padding(start = 8.dp),
                            ) {
                                Text(kind.label)
                                if (stale) {
                                    Text(
                                        "This retained path no longer resolves. Reselect a currently offered Kind.",
                                        color = MaterialTheme.colorScheme.error,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            item("detailsTitle") {
                Text(
                    "Details",
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            for (row in review.rows) {
                val detailId = row.source.id
                // The mapping is looked up while the list is built and is passed as a value. A
                // changed mapping therefore shows only after a recomposition with a new review.
                val mapping = review.mappingFor(detailId)
                item("detail:$detailId") {
                    AddCorrectionItem(row, detailId, mapping, selectionsEnabled, onMapping)
                }
            }

            item("filingTitle") {
                Text("Filing location", style = MaterialTheme.typography.titleMedium)
            }
            // The banner sits above the destinations, which are still listed so a current group
            // can be picked.
            if (!review.locationValid) {
                item("filingError") {
                    Text(
                        "The group list changed. Reopen Kind and File in to choose a current filing location.",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            // The message appears only when there are no destinations at all. In that case no
            // location cards are drawn.
            if (review.destinations.isEmpty()) {
                item("emptyLocations") {
                    Text("No new groups will be needed. The item will simply go into the Inventory.")
                }
            }
            for (destination in review.destinations) {
                val destinationId = destination.id
                // A null destination id stands for the unfiled choice and is keyed and tagged as
                // "root". A second null-id destination would repeat that key.
                item("location:${destinationId ?: "root"}") {
                    // A match on effectiveFilingGroupId is not enough. With a retiredFilingGroup
                    // or drifted outcome the radio stays unselected, so the user can see the kept
                    // choice is not ready to save.
                    val selected = review.effectiveFilingGroupId == destinationId &&
                        review.filingOutcome != "retiredFilingGroup" &&
                        review.filingOutcome != "drifted"
                    // A retired match draws the card unselected but adds a warning. A drifted
                    // match shows neither mark nor warning here.
                    val retiredSelection = review.effectiveFilingGroupId == destinationId &&
                        review.filingOutcome == "retiredFilingGroup"
                    Card(
                        onClick = { onLocation(destinationId) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics {
                                contentDescription =
                                    "${if (selected) "Selected filing location" else "Filing location"}: ${destination.displayPath}."
                            }
                            .testTag("addCorrection.location.${destinationId ?: "root"}"),
                        enabled = selectionsEnabled,
                    ) {
                        Row(
                            Modifier.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = selected,
                                onClick = { onLocation(destinationId) },
                                enabled = selectionsEnabled,
                            )
                            Column(
                                Modifier
                                    .weight(1f)
                                    .padding(start = 8.dp),
                            ) {
                                Text(destination.displayPath)
                                if (retiredSelection) {
                                    Text(
                                        "This retained group has retired. You may keep it or choose another group before applying.",
                                        color = MaterialTheme.colorScheme.error,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            item("actions") {
                // A Kind counts as ready only when a definition is present, the selected id is not
                // blank and the outcome is not staleKind.
                val kindReady = review.definition != null &&
                    review.selectedKindOutcome != "staleKind" &&
                    review.selectedKindId.isNotBlank()
                // This uses the same retired and drifted tests as the radio marks above, so Save
                // is blocked exactly when no location shows as selected or when locationValid is
                // false.
                val filingReady = review.locationValid &&
                    review.filingOutcome != "retiredFilingGroup" &&
                    review.filingOutcome != "drifted"
                // All four must hold. For example, with a ready Kind and a matching Setup, a
                // drifted filing outcome still disables Save.
                val canApply = kindReady &&
                    review.currentSetupMatches &&
                    !busy &&
                    filingReady
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Button(
                        onClick = onApply,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canApply,
                    ) {
                        Text(if (busy) "Saving…" else "Save correction")
                    }
                    // The checks run in this order and only the first failing reason is shown.
                    // With a changed Setup and a stale Kind, only the Setup message appears. When
                    // the only blocker is busy, no reason is shown and the button text becomes
                    // Saving… instead.
                    val readinessReason = when {
                        !review.currentSetupMatches -> "Cancel this review and open the current Setup first."
                        !kindReady -> "Select the correct Kind before applying."
                        !filingReady -> "Select the filing location or reselect a currently offered group before applying."
                        else -> null
                    }
                    readinessReason?.let {
                        // The polite live region makes screen readers announce a change in the
                        // blocking reason without interrupting other speech.
                        Text(
                            it,
                            modifier = Modifier
                                .semantics { liveRegion = LiveRegionMode.Polite }
                                .testTag("addCorrection.saveBlocked"),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // Cancel has no enabled condition, so it stays usable while busy, unlike the
                    // Back gesture above.
                    TextButton(
                        onClick = onCancel,
                        modifier = Modifier.testTag("addCorrection.cancel"),
                    ) { Text("Cancel without saving") }
                }
            }
        }
    }
}

/**
 * Draws three lines: the label with a marker when selected, the control's label, and the detail ID
 * in small type. For example, a selected definition labelled Colour shows "Colour · Selected".
 */
@Composable
internal fun correctionDefinitionLabel(
    definition: AddCorrectionDefinition,
    selected: Boolean,
) {
    Column {
        Text(
            definition.label + if (selected) " · Selected" else "",
        )
        Text(definition.control.label)
        Text(
            "Detail ID: ${definition.id}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * retired is compared with true, so a null value counts as not retired. For example, a retired,
 * selected choice labelled Red reads "Red (retired) · Selected" above its choice ID.
 */
@Composable
private fun correctionChoiceLabel(
    choice: RetainedChoiceOption,
    selected: Boolean,
) {
    Column {
        Text(
            choice.label +
                (if (choice.retired == true) " (retired)" else "") +
                (if (selected) " · Selected" else ""),
        )
        Text(
            "Choice ID: ${choice.id}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
