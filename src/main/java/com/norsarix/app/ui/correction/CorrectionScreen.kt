package com.norsarix.app.ui.correction

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.norsarix.app.ai.RetainedDetailValue
import com.norsarix.app.session.session
import com.norsarix.app.ui.editor.DetailProjectionRow
import com.norsarix.app.ui.editor.DetailSummary

/** Back leaves nested pages first; only then does it ask before discarding the correction. */
@Composable
fun   CorrectionContent ( state: CorrectionState , workflow: CorrectionWorkflow ) {
    // Saveable so an open discard prompt survives recreation, not just recomposition.
    val confirmDiscard = rememberSaveable { mutableStateOf ( false ) }
     val draft = state .draft
     // Keyed on state and draft so the handler shared by BackHandler and the nav icon always reads
     // current values.
     val handleBack = remember(
         state, draft, workflow, confirmDiscard,
    ) {{
        // While busy, Back is still consumed but does nothing.
        if (!state .busy) {
            val anchor = draft ?. anchorItemId
            // The first matching branch wins, so deeper pages unwind before the discard prompt is
            // reached.
            when   {
                state .page == CorrectionPage .Items && anchor != null -> workflow .selectItem(anchor)
                state .page == CorrectionPage .Kinds && state .kindGroup != null -> workflow .showItems()
                state .page in   setOf ( CorrectionPage .Kinds, CorrectionPage .Mapping, CorrectionPage .Location)
                    -> workflow .showItem()
                // When the setup is being replaced, Back returns to Items before it moves to the
                // anchor item.
                state .review == null && draft ?. replacingSetup == true && state .page != CorrectionPage .Items -> workflow .showItems()
                state .review == null && anchor != null && state .itemId != anchor -> workflow .selectItem(anchor)
                else -> { session .action ( "correction.reviewDiscard" ); confirmDiscard .value = true }
            }
        }
    }}
     BackHandler ( onBack = handleBack)
     val replacingSetup = draft ?. replacingSetup == true
     val attempted = state .review ?. attempted == true
    // The wording depends on whether a save was attempted. After an attempt, closing only drops
    // the review, not a saved correction.
    if (confirmDiscard .value) AlertDialog(
        onDismissRequest = { session .action ( "correction.keepReviewing" ); confirmDiscard .value = false },
        confirmButton = { TextButton ( onClick = { confirmDiscard .value = false ; workflow .discard() } ) {
            DialogConfirmLabel(attempted) } },
        dismissButton = { TextButton ( onClick = { session .action ( "correction.keepReviewing" ); confirmDiscard .value = false } ) {
            DialogDismissLabel() } },
        title = { Text ( if ( attempted) "Close this correction?" else  "Discard correction?" ) },
        text = {Text (
            if ( attempted) "Retry save to check the result. Closing removes this review; a correction already saved in the Inventory remains." else  "Your Inventory keeps its saved Kinds, Details and locations.",
        ) },
    )
    Scaffold (
        topBar = { TopAppBar (
            title = { TopBarTitle (replacingSetup, state) },
            navigationIcon = { TopBarNavigation (handleBack, state) },
            actions = { TopBarActions (state, workflow, attempted) },
        ) },
     ) { values ->
         LazyColumn (
            Modifier .padding (values) .fillMaxSize() .testTag ( "correction.content" ),
            contentPadding = PaddingValues ( 16 .dp),
            verticalArrangement = Arrangement .spacedBy ( 12 .dp),
        ) {
            // Status is added before the draft check, so it shows even when there is no draft.
            item (key = "status" ) { CorrectionStatus (state, workflow) }
             // Shadows the outer draft with a non-null copy; without a draft the list holds only
             // the status.
             val draft = state .draft ?: return@LazyColumn
             val setup = draft .setup
            draft .replacement ?. let { revision -> item (key = "originalCorrection") { OriginalCorrection (revision, draft .before) } }
            state .review ?. let { review ->
                item (key = "reviewIntro" ) { ReviewIntro (attempted, workflow, state) }
                if (draft .replacingSetup) {
                    item (key = "currentSetup" ) { CurrentSetup (draft) } ; item (key = "proposedSetup" ) { ProposedSetup (draft) }
                }
                 // Keys must be unique, so two repairs for the same itemId would make LazyColumn
                 // throw.
                 draft .body.repairs .forEach { repair ->
                     val itemId = repair .itemId
                    item (key = "correction.before:$itemId" ) { BeforeRepair (review, itemId) }
                    item (key = "correction.after:$itemId" ) { AfterRepair (review, itemId) }
                }
                // Review mode shows only the review rows and skips the page content below.
                return@LazyColumn
            }
            when   (state .page) {
                CorrectionPage .Kinds -> {
                    item (key = "kindIntro" ) { KindIntro (state, draft. before) }
                     setup .metadata .kindOrder. forEach { id ->
                         val kind = setup .kinds .getValue (id)
                        item (key = "kind:${id.value}" ) { KindItem (state, id.value , workflow, kind) }
                    }
                }
                CorrectionPage .Mapping -> correctionMapping ( state, workflow)
                CorrectionPage .Location -> correctionLocations ( state, workflow)
                CorrectionPage .Items -> correctionItems ( state, workflow)
                CorrectionPage .Item, CorrectionPage .Review -> {
                     // With no item selected, the page shows only status and draft headers.
                     val itemId = state .itemId ?: return@LazyColumn
                     val repair = draft .repair (itemId)
                    item (key = "identity" ) { IdentityItem (draft. before, itemId, repair, workflow, state, draft) }
                    correctionFilingIssues ( state, workflow)
                     state .proposals ?. items ?. get (itemId) ?. rows ?. forEach { row ->
                         val detailId = row .source .id
                         val mapping = repair .mapping (detailId)
                        item (key = "correction.detail:$detailId" ) {
                            DetailRow (row, mapping, state, detailId, workflow, draft, repair)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CorrectionDetailSummary(row: DetailProjectionRow) {
    DetailSummary(row)
    // Only Choice values add a line under the summary; other values show the summary alone.
    val chosen = row.value as? RetainedDetailValue.Choice ?: return
    Text("Choice ID: ${chosen.choiceId}", style = MaterialTheme.typography.bodySmall)
}
