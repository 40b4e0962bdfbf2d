/*
 * Renders two full-screen Compose screens for a feedback flow. The first asks the user to turn on
 * screenshot capture in Accessibility settings, or explains that the device is too old. The second
 * shows a captured screenshot, lets the user mark and annotate regions on it, type a message and
 * submit. The composer keeps no report data of its own: the message, annotations, snap boxes,
 * submitting flag and error all come from the Open state, and every change goes out through
 * callbacks. The caller must therefore pass updated state back before an edit appears. Local state
 * tracks only the selected region, the region whose note dialog is open, and that dialog's draft
 * text.
 */
package feedback.kit

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * Matches the whole string, so only the word Region, one space and digits qualify: "Region 3"
 * matches, "Region 3 header" does not. noteDraft treats a matching label as no note at all.
 */
private val DefaultRegionLabel = Regex("""^Region \d+$""")

/**
 * Builds the starting text for the note dialog from a stored annotation text. It trims the text,
 * then returns empty if the result is blank or a bare region label. For example, "  Region 2 "
 * gives "", while " Region 2 button " gives "Region 2 button".
 */
private fun noteDraft(stored: String): String {
    val trimmed = stored.trim()
    return if (trimmed.isEmpty() || DefaultRegionLabel.matches(trimmed)) "" else trimmed
}

/** Full-screen prompt to enable screenshot capture, or an explanation when the Android version is too old. */
@Composable
fun CapturePermissionScreen(
    sdkTooOld: Boolean,
    onOpenSettings: () -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
) {
    // Insets keep the content clear of the status and navigation bars, and the 24dp padding
    // applies on top of them.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Cancel is shown in both modes, so the user can always leave the screen.
            TextButton(onClick = onCancel) { Text("Cancel") }
            Text(
                if (sdkTooOld)
                    "On-device capture needs Android 11"
                else
                    "Turn on display capture",
                style = MaterialTheme.typography.headlineSmall,
            )
            // The body text follows the same flag as the heading, so the explanation always
            // matches the title shown.
            Text(
                if (sdkTooOld)
                    "This Android version cannot dump compositor pixels from the app. Capture a screenshot on a workstation and send it with the session log together."
                else
                    "One action builds the report: the screen as you see it, plus the in-app session log. " +
                        "Enable Screenshot capture for this app in Accessibility (once), then shake, tap " +
                        "Send feedback, or fire the same adb broadcast.",
                style = MaterialTheme.typography.bodyLarge,
            )
            // On a too-old SDK, no action can enable capture, so both buttons are left out and
            // only Cancel remains.
            if (!sdkTooOld) {
                Button(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth()) {
                    Text("Open Accessibility (one-time)")
                }
                OutlinedButton(onClick = onRetry, modifier = Modifier.fillMaxWidth()) {
                    Text("Verify enabled")
                }
            }
        }
    }
}

/**
 * Screenshot annotation editor. It decodes the screenshot, passes drawing and selection to
 * SnipOverlay, lists the regions with edit and remove actions, and opens a note dialog for one
 * region at a time. While state.submitting is true, every input except the note dialog is
 * disabled.
 */
@Composable
fun FeedbackComposer(state: ComposerUiState.Open, onCancel: () -> Unit, onMessageChange: (String) -> Unit, onAddAnnotation: (RegionAnnotation) -> Unit, onUpdateAnnotation: (Int, RegionAnnotation) -> Unit, onRemoveAnnotation: (Int) -> Unit, onSubmit: () -> Unit) {
    // Decodes the file again only when the path changes. If decodeFile returns null, imageBitmap
    // is also null and the screenshot area stays an empty dark box, with no overlay to draw
    // regions on.
    val bitmap = remember(state.screenshot.path) { BitmapFactory.decodeFile(state.screenshot.absolutePath) }
    val imageBitmap = remember(bitmap) { bitmap?.asImageBitmap() }
    // selectedIndex and editingIndex are positions in state.annotations, with null meaning none.
    // They are separate because a region can be selected on the overlay without its dialog being
    // open.
    var selectedIndex by remember { mutableStateOf<Int?>(null) }
    var editingIndex by remember { mutableStateOf<Int?>(null) }
    var annotationText by remember { mutableStateOf("") }

    // Keep the selection on an existing region whenever the number of regions changes.
    LaunchedEffect(state.annotations.size) {
        // If regions exist and nothing is selected, the newest one is selected. If the list
        // shrinks and the old selection now falls outside it, the selection moves to the last
        // valid index, or to null once the list is empty. For example, with selection 2, shrinking
        // from 3 regions to 2 moves the selection to 1.
        if (state.annotations.isNotEmpty() && selectedIndex == null) {
            selectedIndex = state.annotations.lastIndex
        }
        selectedIndex?.let { idx ->
            if (idx !in state.annotations.indices) {
                selectedIndex = state.annotations.indices.lastOrNull()
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding().imePadding().navigationBarsPadding()) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Cancel is disabled during submission, so the screen cannot be closed while a
                // submit is running.
                TextButton(onClick = onCancel, enabled = !state.submitting) { Text("Cancel") }
                Column(modifier = Modifier.weight(1f)) {
                    Text("Send feedback", style = MaterialTheme.typography.titleLarge)
                    Text(
                        if (selectedIndex == null) "Drag on the screenshot to mark a region" else "Drag handles to resize, drag inside to move",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // weight(1f) gives the screenshot all the height left after the header row and the
            // bottom panel. ContentScale.Fit below letterboxes the image inside that box.
            Box(modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 12.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF101114))) {
                // The overlay receives the bitmap's pixel width and height, not the box's
                // on-screen size.
                if (imageBitmap != null && bitmap != null) {
                    Image(bitmap = imageBitmap, contentDescription = "Screenshot", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    // onCreate selects state.annotations.size, read before the caller's update
                    // arrives. That equals the new region's index if the caller appends it. For
                    // example, with 2 regions the new one is selected as index 2, and the
                    // size-keyed effect then confirms it.
                    SnipOverlay(
                        annotations = state.annotations,
                        selectedIndex = selectedIndex,
                        snapBoxes = state.snapBoxes,
                        imageWidth = bitmap.width,
                        imageHeight = bitmap.height,
                        enabled = !state.submitting,
                        onSelect = { selectedIndex = it },
                        onCreate = { box ->
                            onAddAnnotation(box)
                            selectedIndex = state.annotations.size
                        },
                        onChange = onUpdateAnnotation,
                    )
                }
            }
            // zIndex(1f) and the solid background draw this panel above the screenshot box
            // wherever the two overlap.
            Column(modifier = Modifier.fillMaxWidth().zIndex(1f).background(MaterialTheme.colorScheme.background).padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = state.message,
                    onValueChange = onMessageChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.submitting,
                    label = { Text("What happened? (optional)") },
                    maxLines = 4,
                    minLines = 2,
                )
                if (state.annotations.isNotEmpty()) {
                    Text("Regions (${state.annotations.size})", style = MaterialTheme.typography.titleMedium)
                    // The list is capped at 140dp and scrolls, so a long list of regions cannot
                    // squeeze the screenshot area further.
                    Column(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 140.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        state.annotations.forEachIndexed { index, annotation ->
                            val selected = selectedIndex == index
                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .background(
                                            if (selected) RegionColors[index % RegionColors.size].copy(alpha = 0.16f) else Color.Transparent,
                                            RoundedCornerShape(8.dp),
                                        ).clickable(enabled = !state.submitting) {
                                            // Tapping a row both selects the region and opens its
                                            // note dialog, with the draft cleaned by noteDraft.
                                            selectedIndex = index
                                            editingIndex = index
                                            annotationText = noteDraft(annotation.text)
                                        }.padding(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Box(
                                    modifier = Modifier.size(22.dp).background(RegionColors[index % RegionColors.size], CircleShape),
                                    contentAlignment = Alignment.Center,
                                ) { Text("${index + 1}", style = MaterialTheme.typography.labelSmall, color = Color.Black) }
                                // A blank note shows a dimmed prompt at half alpha instead of
                                // empty space.
                                Text(
                                    annotation.text.ifBlank { "Add a note" },
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = if (annotation.text.isBlank()) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f) else MaterialTheme.colorScheme.onSurface,
                                )
                                // Does the same as tapping the row. It is a separate button so the
                                // action is visible.
                                TextButton(onClick = {
                                    selectedIndex = index
                                    editingIndex = index
                                    annotationText = noteDraft(annotation.text)
                                }, enabled = !state.submitting) { Text("Edit") }
                                // A selection on the removed row is cleared here, and a later one
                                // shifts down by one. The size-keyed effect above corrects any
                                // index that falls out of range.
                                IconButton(onClick = {
                                    onRemoveAnnotation(index)
                                    val current = selectedIndex
                                    if (current == index) selectedIndex = null else if (current != null && current > index) selectedIndex = current - 1
                                }, enabled = !state.submitting) { Text("X", style = MaterialTheme.typography.labelLarge) }
                            }
                        }
                    }
                }
                // The error, when present, shows just above Submit.
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(onClick = onSubmit, enabled = !state.submitting, modifier = Modifier.fillMaxWidth()) {
                    // While submitting, the button shows a small spinner and label, and stays
                    // disabled.
                    if (state.submitting) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Submitting…")
                    } else {
                        Text("Submit")
                    }
                }
            }
        }
    }

    // Copying the value into a local val allows the smart cast, and fixes the index that the
    // dialog's lambdas use.
    val editingValue = editingIndex
    // The range check hides the dialog if its region has been removed, so
    // state.annotations[editingValue] is never read out of bounds.
    if (editingValue != null && editingValue in state.annotations.indices) {
        // Save replaces the annotation with a copy carrying only the trimmed draft as its text, so
        // the region's other fields are kept. An empty draft saves "". Dismissing or pressing
        // Cancel throws the draft away without calling onUpdateAnnotation.
        AlertDialog(
            onDismissRequest = { editingIndex = null },
            title = { Text("Region ${editingValue + 1} note") },
            text = { OutlinedTextField(value = annotationText, onValueChange = { annotationText = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Region note (optional)") }, placeholder = { Text("What should be changed in this area?") }, minLines = 2) },
            confirmButton = {
                TextButton(onClick = {
                    onUpdateAnnotation(editingValue, state.annotations[editingValue].copy(text = annotationText.trim()))
                    editingIndex = null
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editingIndex = null }) { Text("Cancel") } },
        )
    }
}
