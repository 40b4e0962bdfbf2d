/*
 * Shows the sync activity screen. It collects the view model's state and its correction state, and
 * while a correction handle is open it draws only the correction content. Otherwise it builds a
 * scaffold with a back button and hands the body to SyncActivityScreenContent, passing the error,
 * history, review and draft MutableState objects so the body can set them. The two dialogs this
 * function draws afterwards read those states: the withdraw dialog calls viewModel.cancel and the
 * replacement editor calls viewModel.save, and each clears its own state once used.
 */
package com.norsarix.app.ui.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.norsarix.app.ui.correction.CorrectionContent

@OptIn(ExperimentalMaterial3Api::class)
@Composable
public fun SyncActivityScreen(onBack: () -> Unit, viewModel: SyncActivityViewModel = hiltViewModel()) {
    val stateHolder = viewModel.state.collectAsState()
    val state by stateHolder
    val scope = rememberCoroutineScope()
    val correctionHolder = viewModel.correction.state.collectAsState()
    val correctionState by correctionHolder
    // An open correction takes over the whole screen.
    if ((correctionState.handle != null)) {
        CorrectionContent(correctionState, viewModel.correction)
        // Returning here skips the remember calls below, so those states are dropped while a
        // correction is open and start again from null or false once it closes.
        return
    }
    // These states live only in this composition, not in the view model; they survive
    // recomposition but, being plain remember, not a configuration change.
    val reviewState = remember { mutableStateOf<com.norsarix.app.ui.sync.SyncCancellationReview?>(null) }
    var review by reviewState
    val draftState = remember { mutableStateOf<com.norsarix.app.ui.sync.SyncReplacementDraft?>(null) }
    var draft by draftState
    val errorState = remember { mutableStateOf<String?>(null) }
    var failure by errorState
    val historyState = remember { mutableStateOf(false) }
    var includeDismissed by historyState
    // Inventory can be null; the dialogs below leave out the value views, or the whole editor,
    // until it is present.
    val inventory = state.inventory
    androidx.compose.material3.Scaffold(topBar = {
        androidx.compose.material3.TopAppBar(title = {
            Text(text = "Sync activity")
        }, navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        })
    }) { paddingValues ->
        com.norsarix.app.ui.sync.SyncActivityScreenContent(state, correctionState, viewModel, inventory, paddingValues, scope, errorState, historyState, reviewState, draftState)
    }
    // A local copy lets the compiler smart-cast the delegated var to non-null inside the dialog
    // lambdas.
    val dialogReview = review
    if ((dialogReview != null)) {
        // Dismissing only clears the review; nothing is sent to the view model.
        AlertDialog(onDismissRequest = { review = null
        }, confirmButton = {
            Button(onClick = {
                viewModel.cancel(dialogReview)
                review = null
        }, enabled = !state.busy) {
                Text(text = "Withdraw change")
            }
        }, dismissButton = {
            TextButton(onClick = { review = null
            }) {
                Text(text = "Keep")
            }
        }, title = {
            Text(text = "Withdraw change?")
        }, text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                if ((inventory != null)) {
                    IntentValues(dialogReview.intent, inventory)
                }
                Text(text = "This permanently withdraws the change across the Inventory. The original values will remain here for review.")
                if (dialogReview.dependentIds.isEmpty()) {
                    Text(text = "No dependent actions are currently affected.")
                } else {
                    Text(text = "Review ${dialogReview.dependentIds.size} dependent or affected actions:")
                    dialogReview.dependentIds.forEach { operationId ->
                        val operation = state.checkpoint?.operations?.get(operationId)
                        val text = "• ${operation?.title ?: "Saved action"}"
                        Text(text = text)
                        if (((operation != null) && (inventory != null))) {
                            IntentValues(operation, inventory)
                        }
                    }
                }
            }
        })
    }
    val dialogDraft = draft
    // A draft set while the inventory is null stays pending and the editor appears once the
    // inventory arrives.
    if (((dialogDraft != null) && (inventory != null))) {
        // The editor returns an action id and body; save gets them with the draft, and the draft
        // is then cleared so the editor closes.
        ReplacementEditor(dialogDraft, inventory, { draft = null }, { actionId, body -> viewModel.save(dialogDraft, actionId, body); draft = null
            })
    }
}
