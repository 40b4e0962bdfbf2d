/*
 * Shows the owner list with add, rename, make-default and delete controls, reading everything from
 * the view model's UI state and sending every user action through one intent dispatcher that calls
 * the matching view model method. The state flags decide which controls work: ownerChangesBlocked
 * or a pending unconfirmedAction turns off every change, and isSaving also turns off the row
 * buttons and the dialog buttons. Problems, toasts and recovery prompts appear above the list. At
 * most one name dialog (add or rename) is open at a time.
 */
package com.norsarix.app.ui.owners

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.norsarix.reconciliation.OwnerId

@Composable
fun OwnersScreen(
    onBack: () -> Unit,
    viewModel: OwnersViewModel = hiltViewModel(),
) {
    // collectAsState recomposes the screen on every uiState emission; all checks below read this
    // one snapshot.
    val state by viewModel.uiState.collectAsState()
    // Every control sends an OwnersIntent; this is the one place that turns them into calls.
    val send: (OwnersIntent) -> Unit = { intent ->
        when (intent) {
            // Back goes to the caller's onBack and not to the view model, so leaving does not
            // change any owner state.
            OwnersIntent.Back -> onBack()
            OwnersIntent.RetryLoad -> viewModel.load()
            OwnersIntent.ConsumeToast -> viewModel.consumeToast()
            OwnersIntent.RetryOwnerAction -> viewModel.retryOwnerAction()
            OwnersIntent.OpenRenameRecovery -> viewModel.openRenameRecovery()
            OwnersIntent.DismissRename -> viewModel.dismissRename()
            OwnersIntent.ShowAdd -> viewModel.showAdd()
            OwnersIntent.DismissAdd -> viewModel.dismissAdd()
            is OwnersIntent.SetAddDraft -> viewModel.setAddDraft(intent.name)
            OwnersIntent.SaveAdd -> viewModel.saveAdd()
            is OwnersIntent.ShowRename -> viewModel.showRename(intent.owner)
            is OwnersIntent.SetRenameDraft -> viewModel.setRenameDraft(intent.name)
            OwnersIntent.SaveRename -> viewModel.saveRename()
            is OwnersIntent.MarkDefault -> viewModel.markDefault(intent.ownerId)
            is OwnersIntent.Delete -> viewModel.delete(intent.ownerId)
        }
    }
    // The system back gesture sends the same Back intent as the Back button, so both leave the
    // same way.
    BackHandler { send(OwnersIntent.Back) }

    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Owners", style = MaterialTheme.typography.titleLarge)
            Row {
                // Unlike the row buttons, Add does not check isSaving; it is off only while
                // changes are blocked or an owner action awaits confirmation.
                TextButton(
                    onClick = { send(OwnersIntent.ShowAdd) },
                    enabled = !state.ownerChangesBlocked && state.unconfirmedAction == null,
                    modifier = Modifier.testTag("owners.add"),
                ) { Text("Add") }
                TextButton(onClick = { send(OwnersIntent.Back) }) { Text("Back") }
            }
        }
        if (state.loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // A recovery problem is shown on its own, with no button; the recovery actions come from
        // the buttons further down.
        state.recoveryProblem?.let { OwnersMessage(it) }
        // A load error gets a Retry button that calls load() again.
        state.error?.let { error ->
            OwnersMessage(error)
            TextButton(onClick = { send(OwnersIntent.RetryLoad) }) { Text("Retry") }
        }
        // The toast stays until OK sends ConsumeToast.
        state.toast?.let { toast ->
            OwnersMessage(toast)
            TextButton(onClick = { send(OwnersIntent.ConsumeToast) }) { Text("OK") }
        }
        // Retry is offered only while no save is running, so a second attempt cannot start while
        // one is in flight.
        if (state.unconfirmedAction != null && !state.isSaving) {
            TextButton(onClick = { send(OwnersIntent.RetryOwnerAction) }) { Text("Retry Owner change") }
        }
        // A rename that was submitted but whose dialog is closed (renameId is null) gets a button
        // that reopens it through openRenameRecovery.
        if (state.submittedRename != null && state.renameId == null) {
            TextButton(onClick = { send(OwnersIntent.OpenRenameRecovery) }) { Text("Finish rename") }
        }
        // weight(1f) gives the list whatever height the header and messages leave.
        LazyColumn(modifier = Modifier.weight(1f).testTag("owners.list")) {
            // Rows are keyed by owner id, so they keep their identity when owners are added,
            // removed or reordered.
            items(state.owners, key = { it.id }) { owner ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (owner.isDefault) "${owner.name} (default)" else owner.name,
                        modifier = Modifier.weight(1f),
                    )
                    // This flag is the same for every row; it depends only on the screen-wide
                    // flags.
                    val enabled = !state.isSaving && !state.ownerChangesBlocked && state.unconfirmedAction == null
                    TextButton(onClick = { send(OwnersIntent.ShowRename(owner)) }, enabled = enabled) { Text("Rename") }
                    // The default owner gets only Rename; Make default and Delete appear only on
                    // the other owners.
                    if (!owner.isDefault) {
                        TextButton(onClick = { send(OwnersIntent.MarkDefault(OwnerId(owner.id))) }, enabled = enabled) {
                            Text("Make default")
                        }
                        TextButton(onClick = { send(OwnersIntent.Delete(OwnerId(owner.id))) }, enabled = enabled) {
                            Text("Delete")
                        }
                    }
                }
            }
        }
    }
    // showAdd is checked first, so if both showAdd and renameId are set, only the Add dialog
    // appears.
    if (state.showAdd) {
        OwnerNameDialog(
            title = "Add Owner",
            name = state.addDraft,
            problem = state.dialogError,
            saving = state.isSaving,
            onName = { send(OwnersIntent.SetAddDraft(it)) },
            onSave = { send(OwnersIntent.SaveAdd) },
            onDismiss = { send(OwnersIntent.DismissAdd) },
        )
    } else if (state.renameId != null) {
        // The rename dialog shares dialogError and isSaving with the add dialog, because only one
        // of them is shown.
        OwnerNameDialog(
            title = "Rename Owner",
            name = state.renameDraft,
            problem = state.dialogError,
            saving = state.isSaving,
            onName = { send(OwnersIntent.SetRenameDraft(it)) },
            onSave = { send(OwnersIntent.SaveRename) },
            onDismiss = { send(OwnersIntent.DismissRename) },
        )
    }
}

/**
 * Toasts also go through this helper, so they appear in the error colour too.
 */
@Composable
private fun OwnersMessage(problem: OwnerProblem) {
    Text(
        problem.displayMessage,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.error,
    )
}

/**
 * Holds no text state of its own: the field shows name and hands each keystroke to onName, so the
 * view model's draft is the only copy.
 */
@Composable
private fun OwnerNameDialog(
    title: String,
    name: String,
    problem: OwnerProblem?,
    saving: Boolean,
    onName: (String) -> Unit,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside the dialog or pressing back calls onDismiss even while saving; only the
    // Cancel button checks saving. Save needs a non-blank name, so a name of only spaces keeps it
    // off.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = onName,
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.testTag("owners.name"),
                )
                // Any problem is shown below the field in the error colour.
                problem?.let { Text(it.displayMessage, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = onSave, enabled = name.isNotBlank() && !saving) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving) { Text("Cancel") } },
    )
}
