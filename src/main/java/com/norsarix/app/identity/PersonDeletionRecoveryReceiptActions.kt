/*
 * Renders three outlined buttons for a deletion receipt inside a FlowRow: copy, save and open. The
 * top-level composable wraps the screen state in rememberUpdatedState, builds a
 * PersonDeletionRecoveryReceiptActions and invokes it with its own FlowRowScope. Copy and open
 * forward to the view model through small callback classes. Save first records the receipt's
 * requestId in the shared savingRequest state and then launches the given activity-result
 * launcher. Every button reads busy from the state holder and is disabled while it is true.
 */
package com.norsarix.app.identity

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.norsarix.identity.ClientDeletionReceipt

@OptIn(ExperimentalLayoutApi::class)
internal class PersonDeletionRecoveryReceiptActions(
    private val model: PersonDeletionRecoveryViewModel,
    private val savingRequest: MutableState<String?>,
    private val receipt: ClientDeletionReceipt,
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val state: State<PersonDeletionRecoveryState>,
) {
    @Composable
    operator fun invoke(
        scope: FlowRowScope,
    ) {
        // remember(model) keeps one callback instance across recompositions until the model
        // instance changes.
        OutlinedButton(
            onClick = remember(model) { PersonDeletionRecoveryCopyReceipt(model) },
            enabled = !state.value.busy,
            content = { Text("Copy receipt") },
        )
        // Keyed on all four captured values, so the remembered lambda is rebuilt whenever any of
        // them changes instead of holding stale references.
        OutlinedButton(
            onClick = remember(savingRequest, receipt, launcher, model) {
            {
                saveReceipt(savingRequest, receipt, launcher, model)
            }
        },
            enabled = !state.value.busy,
            content = { Text("Save receipt") },
        )
        OutlinedButton(
            onClick = remember(model) { PersonDeletionRecoveryOpenReceipt(model) },
            enabled = !state.value.busy,
            content = { Text("Open receipt") },
        )
    }

    // Marks the receipt's request as being saved before launching; a failed launch clears the mark.
    private fun saveReceipt(
        savingRequest: MutableState<String?>,
        receipt: ClientDeletionReceipt,
        launcher: ManagedActivityResultLauncher<String, Uri?>,
        model: PersonDeletionRecoveryViewModel,
    ) {
        // When launch returns normally, savingRequest keeps this requestId; only an Exception
        // thrown by launch resets it.
        val requestId = receipt.requestId
        savingRequest.value = requestId
        try {
            launcher.launch("inventor-deletion-status.txt")
        } catch (error: Exception) {
            savingRequest.value = null
            model.navigationFailed()
        }
    }
}

/** The receipt's status-link actions inside the screen's FlowRow. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PersonDeletionRecoveryStatusLinks(
    model: PersonDeletionRecoveryViewModel,
    savingRequest: MutableState<String?>,
    completion: ClientDeletionReceipt,
    save: ManagedActivityResultLauncher<String, Uri?>,
    state: PersonDeletionRecoveryState,
) = PersonDeletionRecoveryReceiptActions(model, savingRequest, completion, save, rememberUpdatedState(state))(this)
