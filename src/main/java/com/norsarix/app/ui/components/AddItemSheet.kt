/*
 * Renders a modal bottom sheet form for creating or editing an item, driven entirely by the
 * AddItemForm passed in, with every edit reported back through a callback; the sheet itself keeps
 * only UI state such as dropdown expansion and scroll position. Input fields lock while
 * form.saving is set or after form.saved, and the leave and commit actions also lock while
 * form.pendingWrites is above zero. Once saved, the title reads "Saved", the primary button turns
 * into "Done" but still calls onCreate, and the keep, filing, photo and discard options disappear.
 * TypeMenu and OwnerMenu turn their lists into (id, label) pairs and hand them to PickerMenu,
 * which shows the label for the form's selected id and reports a picked id back.
 */
package com.norsarix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norsarix.app.data.model.NodeType
import com.norsarix.app.data.model.Owner
import com.norsarix.app.portrait.CropBox
import com.norsarix.app.ui.theme.error

/**
 * Bottom sheet for adding an item: name, type, optional owner, description and a
 * portrait photo with a crop box. The create/save actions stay pinned below the
 * scrolling content, with Discard at the very bottom.
 *
 * Also the edit surface: called with a prefilled [form].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddItemSheet(
    title: String,
    form: AddItemForm,
    types: List<NodeType>,
    owners: List<Owner> = emptyList(),
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit,
    onName: (String) -> Unit,
    onType: (String) -> Unit,
    onOwner: (String) -> Unit = {},
    onDescription: (String) -> Unit,
    onAddPhoto: () -> Unit,
    onBoxChange: (CropBox) -> Unit,
    onRetake: () -> Unit,
    onCreate: () -> Unit,
    onDiscard: () -> Unit = {},
    onReviewFiling: (() -> Unit)? = null,
) {
    // Skip the partially expanded state and refuse to hide while a write is in flight.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden || (!form.saving && form.pendingWrites == 0) },
    )
    // Re-show the sheet when a write fails so its error is visible.
    LaunchedEffect(form.error) {
        // The effect restarts whenever form.error changes, but it only acts on a non-null value,
        // so clearing the error never hides the sheet.
        if (form.error != null) sheetState.show()
    }
    // The title switches to "Saved" once the item is saved.
    ModalBottomSheet(onDismissRequest = onDismiss, modifier = modifier, sheetState = sheetState) {
        // The height is capped at 92% of the available space, and navigationBarsPadding keeps the
        // pinned buttons clear of the system navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .navigationBarsPadding(),
        ) {
            // weight(1f) gives this section only the height left over after the action row, the
            // Discard button and the spacer, so long content scrolls here instead of pushing the
            // actions off screen.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(if (form.saved) "Saved" else title, style = MaterialTheme.typography.titleLarge)
                    if (!form.saved) {
                        // This calls the same onDismiss as a swipe-down, but it bypasses
                        // sheetState's confirmValueChange, so its own enabled flag is what blocks
                        // leaving while a write is in flight.
                        TextButton(
                            onClick = onDismiss,
                            modifier = Modifier.testTag("addItem.keep"),
                            enabled = !form.saving && form.pendingWrites == 0,
                        ) {
                            Text("Keep in inbox")
                        }
                    }
                }
                if (!form.saved && onReviewFiling != null) {
                    // Optional filing step, disabled while a write is in flight.
                    OutlinedButton(
                        onClick = onReviewFiling,
                        modifier = Modifier.testTag("addItem.filing"),
                        enabled = !form.saving && form.pendingWrites == 0,
                    ) { Text("Add to a school") }
                }
                // The text fields check only saving and saved, not pendingWrites, so they stay
                // editable while background writes are pending.
                OutlinedTextField(
                    form.name, onName,
                    label = { Text("Name") },
                    enabled = !form.saving && !form.saved,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("addItem.name"),
                )
                // Type picker.
                var typeExpanded by remember { mutableStateOf(false) }
                // onExpandedChange ignores both opening and closing while saving or saved;
                // typeExpanded is local UI state that the form never sees.
                ExposedDropdownMenuBox(
                    expanded = typeExpanded,
                    onExpandedChange = { if (!form.saving && !form.saved) typeExpanded = it },
                ) {
                    // The trailing lambda is PickerMenu's onClose, which resets typeExpanded after
                    // a pick or an outside tap.
                    TypeMenu(types, form, typeExpanded, onType) { typeExpanded = false }
                }
                // Owner picker, only when there are owners to choose from.
                if (owners.isNotEmpty()) {
                    // This remember sits inside the owners check, so if the owner list empties and
                    // refills, the state is recreated and the menu starts closed.
                    var ownerExpanded by remember { mutableStateOf(false) }
                    ExposedDropdownMenuBox(
                        expanded = ownerExpanded,
                        onExpandedChange = { if (!form.saving && !form.saved) ownerExpanded = it },
                    ) {
                        OwnerMenu(owners, form, ownerExpanded, onOwner) { ownerExpanded = false }
                    }
                }
                OutlinedTextField(
                    form.description, onDescription,
                    label = { Text("Description") },
                    enabled = !form.saving && !form.saved,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Crop the picked photo, or offer to add one while the item is unsaved.
                val sourceShot = form.sourceShot
                // With a shot present, the cropper shows even after saving, and crop changes go
                // out through onBoxChange; there is no saved check on this branch.
                if (sourceShot != null) {
                    ShotCropper(sourceShot, form.box, onBoxChange, height = 180.dp)
                } else if (!form.saved) {
                    // The Add photo button appears only when there is no shot and the item is
                    // unsaved.
                    OutlinedButton(
                        onClick = onAddPhoto,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("addItem.addPhoto"),
                        enabled = !form.saving && !form.saved,
                    ) {
                        Text("Add photo (portrait)")
                    }
                }
                // isNullOrBlank hides a whitespace-only error here, although the LaunchedEffect
                // above still re-shows the sheet for it.
                if (!form.error.isNullOrBlank()) {
                    Text(
                        form.error, color = error,
                        modifier = Modifier.testTag("addItem.error"),
                    )
                }
            }
            // Pinned action group below the scrolling content.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons use weight(1f), so with a shot they split the row evenly; without
                // one, Save fills the whole width.
                if (form.sourceShot != null) {
                    OutlinedButton(
                        onClick = onRetake,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("portrait.retake"),
                        enabled = !form.saving && !form.saved,
                    ) { Text("Choose a different photo") }
                }
                // Enabling needs a non-blank name and typeId and no write in flight, and this
                // holds in the saved state too. For example, a name of "  " keeps both Save and
                // Done disabled. The test tag changes so tests can tell the two stages apart.
                Button(
                    onClick = onCreate,
                    modifier = Modifier
                        .weight(1f)
                        .testTag(if (form.saved) "addItem.done" else "addItem.create"),
                    enabled = form.name.isNotBlank() && form.typeId.isNotBlank() && !form.saving && form.pendingWrites == 0,
                ) {
                    when {
                        // The spinner replaces the label only while saving, and the button is
                        // disabled at the same time because enabled requires !form.saving.
                        form.saving -> CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        else -> Text(if (form.saved) "Done" else "Save")
                    }
                }
            }
            // Discard sits outside the action row, below it, and is offered only before the item
            // is saved.
            if (!form.saved) {
                TextButton(
                    onClick = onDiscard,
                    modifier = Modifier.testTag("addItem.discard"),
                    enabled = !form.saving && form.pendingWrites == 0,
                ) {
                    Text("Discard")
                }
            }
            // Fixed gap below the last button so it is not flush with the sheet's bottom edge.
            Spacer(Modifier.height(16.dp))
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.TypeMenu(types: List<NodeType>, form: AddItemForm, expanded: Boolean, onType: (String) -> Unit, onClose: () -> Unit) {
    // Each NodeType maps to (id, label); the enabled rule matches the text fields, so the type
    // cannot change while saving or after saving.
    PickerMenu("Type", types.map { it.id to it.label }, form.typeId, !form.saving && !form.saved, "addItem.type", expanded, onType, onClose)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.OwnerMenu(owners: List<Owner>, form: AddItemForm, expanded: Boolean, onOwner: (String) -> Unit, onClose: () -> Unit) {
    // Owners use name as their label, and the selection comes from form.ownerId rather than
    // typeId.
    PickerMenu("Owner", owners.map { it.id to it.name }, form.ownerId, !form.saving && !form.saved, "addItem.owner", expanded, onOwner, onClose)
}

// Read-only field showing the chosen label, with a menu of (id, label) choices.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.PickerMenu(
    label: String,
    choices: List<Pair<String, String>>,
    selected: String,
    enabled: Boolean,
    tag: String,
    expanded: Boolean,
    onChoose: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The shown text comes from the first choice whose id equals selected. If none matches, the
    // label is lowercased into a placeholder, for example "Type" becomes "Choose type".
    // onValueChange does nothing because the field is read-only, and menuAnchor ties the field to
    // the menu's position and toggle.
    OutlinedTextField(
        value = choices.firstOrNull { it.first == selected }?.second ?: "Choose ${label.lowercase()}",
        onValueChange = {},
        modifier = Modifier.fillMaxWidth().menuAnchor().testTag(tag),
        enabled = enabled,
        readOnly = true,
        label = { Text(label) },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
    )
    // ExposedDropdownMenu is a member of ExposedDropdownMenuBoxScope, which is why PickerMenu and
    // its two wrappers are declared as extensions on that scope.
    ExposedDropdownMenu(expanded = expanded, onDismissRequest = onClose) {
        // Each item is tagged "$tag.$id", for example "addItem.owner." followed by the owner id.
        // Picking an item reports the id first and then closes the menu.
        choices.forEach { (id, name) ->
            DropdownMenuItem(text = { Text(name) }, onClick = { onChoose(id); onClose() }, modifier = Modifier.testTag("$tag.$id"))
        }
    }
}
