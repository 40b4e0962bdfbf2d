/*
 * Draws one Item's detail screen from NodeDetailViewModel and its sub-controllers, each with its
 * own state flow. Open flows are checked in a fixed order, and the first one open replaces the
 * screen with an early return. Otherwise a Scaffold shows the header, any pending portrait,
 * photos, details, relationship sections and the children list. The full-screen photo dialog, the
 * photo source sheet and the add-child sheet are drawn after the Scaffold, on top of it.
 * Navigation leaves only through the callbacks, and data changes go to the view model or its
 * sub-controllers.
 */
package com.norsarix.app.ui.nodedetail

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.norsarix.app.portrait.PortraitSnapshot
import com.norsarix.app.ui.browse.MoveContent
import com.norsarix.app.ui.browse.MoveSelectionBar
import com.norsarix.app.ui.components.AddItemSheet
import com.norsarix.app.ui.components.CameraCapture
import com.norsarix.app.ui.components.ManualAddCorrection
import com.norsarix.app.ui.components.PhotoSourceSheet
import com.norsarix.app.ui.components.ShotCropper
import com.norsarix.app.ui.components.TreeNodeCard
import com.norsarix.app.ui.components.copyUriToCache
import com.norsarix.app.ui.correction.CorrectionContent
import com.norsarix.app.ui.relationships.RelationshipContent
import com.norsarix.app.ui.relationships.relationshipSections

/** One Item: its place, photos, details, relationships and the Items filed inside it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NodeDetailScreen(
    onDrillIn: (String) -> Unit,
    onAddInside: (String) -> Unit,
    onBatchAddInside: (String) -> Unit,
    onBack: () -> Unit,
    onEditItem: (String) -> Unit,
    onManageDetail: (String) -> Unit,
    onOpenLocation: () -> Unit,
    viewModel: NodeDetailViewModel = hiltViewModel(),
) {
    // Each collectAsState recomposes the screen when its flow changes. nodeId is read directly
    // from the view model and passed to the menu and add callbacks.
    val ui by viewModel.uiState.collectAsState()
    val add by viewModel.manualAdd.state.collectAsState()
    val move by viewModel.move.state.collectAsState()
    val deletion by viewModel.deletion.state.collectAsState()
    val relations by viewModel.relationships.state.collectAsState()
    val correction by viewModel.correction.state.collectAsState()
    val nodeId = viewModel.nodeId
    // A finished deletion removed this Item, so the screen leaves.
    LaunchedEffect(deletion.completed) { if (deletion.completed) onBack() }
    // A finished move does not leave the screen. Its non-null completion is only handed back
    // through consumeCompletion.
    LaunchedEffect(move.completed) { if (move.completed != null) viewModel.move.consumeCompletion() }
    // Open flows replace the whole screen, like Browse.
    add.correction?.let { ManualAddCorrection(add, viewModel.manualAdd); return }
    // The order decides which flow wins when several are open: manual-add correction, then
    // correction, move, deletion, relationships, and finally the camera. Each returns early, so
    // nothing below, including the gallery launcher, is composed meanwhile.
    if (correction.handle != null) { CorrectionContent(correction, viewModel.correction); return }
    move.draft?.let { MoveContent(move, viewModel.move::choose, viewModel.move::save, viewModel.move::close, viewModel.move::reload, viewModel.move::chooseAgain); return }
    deletion.draft?.let {
        DeleteContent(deletion, viewModel.deletion::save, viewModel.deletion::close, viewModel.deletion::reload, viewModel.deletion::acknowledge)
        return
    }
    relations.draft?.let { RelationshipContent(relations, viewModel.relationships); return }
    if (ui.showCamera) {
        // While the camera shows, system back dismisses it instead of leaving the screen. A taken
        // shot goes to setShot.
        BackHandler { viewModel.dismissCamera() }
        CameraCapture(Modifier.fillMaxSize(), viewModel.manualAdd.photoInputs, viewModel::setShot, viewModel::dismissCamera)
        return
    }
    val context = LocalContext.current
    // A null Uri means the picker was cancelled. The picked image is copied into the cache through
    // the manual-add photo inputs. A failed copy shows a toast, and a successful one goes to
    // setShot.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        runCatching { copyUriToCache(context, uri, viewModel.manualAdd.photoInputs) }
            .onFailure { Toast.makeText(context, "Couldn't open that photo", Toast.LENGTH_SHORT).show() }
            .getOrNull()?.let(viewModel::setShot)
    }
    // remember keeps one snackbar host across recompositions.
    val snackbar = remember { SnackbarHostState() }
    // The effect restarts whenever the toast text changes. showSnackbar suspends until the
    // snackbar goes away, so consumeToast runs after each message has been shown once. Blank or
    // null text shows nothing and is not consumed.
    LaunchedEffect(ui.toast) {
        val toast = ui.toast
        if (toast.isNullOrBlank()) return@LaunchedEffect
        snackbar.showSnackbar(toast)
        viewModel.consumeToast()
    }
    // The title falls back to the Inventory name while the node has not loaded.
    val node = ui.node
    Scaffold(
        modifier = Modifier.testTag("nodeDetail"),
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            TopAppBar(
                title = { Text(node?.name ?: ui.inventoryName) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                actions = {
                    IconButton(onClick = viewModel::showMenu, modifier = Modifier.testTag("nodeDetail.menu")) { Icon(Icons.Default.MoreVert, "More") }
                    DropdownMenu(expanded = ui.showMenu, onDismissRequest = viewModel::dismissMenu) {
                        // Edit, Manage details and Correct close the menu themselves before
                        // acting. Add photo, Move and Delete leave the menu to the view model
                        // methods.
                        NodeMenuItem("Edit", "edit") { viewModel.dismissMenu(); onEditItem(nodeId) }
                        NodeMenuItem("Manage details", "details") { viewModel.dismissMenu(); onManageDetail(nodeId) }
                        // False here and true from the add-child sheet tell the photo source
                        // whether the shot is for a new child.
                        NodeMenuItem("Add photo", "photo") { viewModel.showPhotoSource(false) }
                        NodeMenuItem("Move", "move", viewModel::moveItem)
                        NodeMenuItem("Correct Kind or location", "correct") { viewModel.dismissMenu(); viewModel.correction.startItem(nodeId) }
                        NodeMenuItem("Delete", "delete", viewModel::showDeleteConfirm)
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize().testTag("nodeDetail.list"),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item(key = "header") {
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The progress bar shows while either a load or an upload runs.
                    if (ui.loading || ui.uploading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    // An error keeps the rest of the screen visible and offers Retry, which calls
                    // loadAll, or Dismiss.
                    ui.error?.let { error ->
                        Text(error, color = MaterialTheme.colorScheme.error)
                        Row {
                            TextButton(onClick = viewModel::loadAll) { Text("Retry") }
                            TextButton(onClick = viewModel::dismissError) { Text("Dismiss") }
                        }
                    }
                    // The path back up: the Inventory returns to Browse, each ancestor opens it.
                    Row(Modifier.fillMaxWidth()) {
                        // The Inventory name pops back to Browse.
                        TextButton(onClick = onOpenLocation, modifier = Modifier.testTag("nodeDetail.location")) { Text(ui.inventoryName) }
                        // dropLast(1) leaves the last breadcrumb out of the row. For crumbs House,
                        // Kitchen, Drawer the row reads Inventory / House / Kitchen. A crumb
                        // without an id is drawn disabled.
                        ui.breadcrumbs.dropLast(1).forEach { crumb ->
                            val id = crumb.id
                            TextButton(onClick = { id?.let(onDrillIn) }, enabled = id != null) { Text("/ ${crumb.name}") }
                        }
                    }
                    if (node != null) {
                        // The type label is looked up by typeId, with a fallback while the type is
                        // not loaded. A blank description is not shown.
                        Text(ui.types.firstOrNull { it.id == node.typeId }?.label ?: "Type unavailable", style = MaterialTheme.typography.labelLarge)
                        node.description?.takeIf { it.isNotBlank() }?.let { Text(it) }
                        // The owner name falls back to "Unknown" when ownerId matches no loaded
                        // owner. The menu offers every owner as an id and name pair.
                        NodeOwner(ui.owners.firstOrNull { it.id == node.ownerId }?.name ?: "Unknown", ui.owners.map { it.id to it.name }, viewModel::setOwner)
                    }
                }
            }
            // Copied into a local val so the smart cast to Pending holds inside the item lambda.
            val portrait = ui.portraitSnapshot
            if (portrait is PortraitSnapshot.Pending) item(key = "portrait") {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    // Cropping changes the box through setBox. Add this photo, Retake and Cancel
                    // each pass straight to the view model.
                    ShotCropper(portrait.shot, portrait.box, viewModel::setBox)
                    Row {
                        TextButton(onClick = viewModel::addThisPhoto) { Text("Add this photo") }
                        TextButton(onClick = viewModel::retake) { Text("Retake") }
                        TextButton(onClick = viewModel::clearShot) { Text("Cancel") }
                    }
                }
            }
            // The row exists only when there are photos. Keying by photo id keeps each thumbnail
            // tied to its photo when the order changes, and a tap opens the full-screen dialog
            // below.
            if (ui.photos.isNotEmpty()) item(key = "photos") {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(ui.photos, key = { it.id }) { photo ->
                        AsyncImage(
                            model = viewModel.photoUrl(photo.id),
                            contentDescription = "Photo",
                            modifier = Modifier.size(96.dp).clickable { viewModel.showFullScreenPhoto(photo.id) }.testTag("nodeDetail.photo.${photo.id}"),
                        )
                    }
                }
            }
            // Each detail is one line of label and display text, and the section is left out when
            // there are no details.
            if (ui.details.isNotEmpty()) item(key = "details") {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    Text("Details", style = MaterialTheme.typography.titleLarge)
                    ui.details.forEach { row -> Text("${row.label}: ${row.display}") }
                }
            }
            // Adds its own items to this LazyColumn. Opening a related Item goes through
            // onDrillIn, the same path as a child.
            relationshipSections(
                ui.relationships,
                onNavigate = onDrillIn,
                onAddPart = viewModel.relationships::openPart,
                onUnlinkPart = viewModel.relationships::unlinkPart,
                onAddAssociation = viewModel.relationships::openAssociation,
                onEditRole = viewModel.relationships::editAssociationRole,
                onUnlinkAssociation = viewModel.relationships::unlinkAssociation,
            )
            item(key = "childrenHeading") {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    Text("Inside", style = MaterialTheme.typography.titleLarge)
                    Row {
                        // Add opens the in-screen sheet. Quick Add and Photograph several leave
                        // through callbacks with this node as the parent.
                        TextButton(onClick = viewModel::showAddChild, modifier = Modifier.testTag("nodeDetail.addChild")) { Text("Add") }
                        TextButton(onClick = { onAddInside(nodeId) }) { Text("Quick Add") }
                        TextButton(onClick = { onBatchAddInside(nodeId) }) { Text("Photograph several") }
                    }
                    // Gets the number of selected children and the actions to move or clear them.
                    MoveSelectionBar(ui.selectedChildIds.size, viewModel::moveSelected, viewModel::clearSelection)
                    // The empty message waits until loading ends, so an Item still loading does
                    // not briefly read as empty.
                    if (ui.children.isEmpty() && !ui.loading) Text("Nothing is filed here yet.")
                }
            }
            // selected is null while nothing is selected, so cards show no selection state. Once
            // one child is chosen, every card gets true or false.
            items(ui.children, key = { it.id }) { child ->
                TreeNodeCard(
                    node = child,
                    thumbnailUrl = viewModel.childThumbnailUrl(child),
                    onClick = { onDrillIn(child.id) },
                    modifier = Modifier.padding(horizontal = 16.dp),
                    inlineMeta = true,
                    typeLabel = ui.types.firstOrNull { it.id == child.typeId }?.label ?: "Type unavailable",
                    selected = (child.id in ui.selectedChildIds).takeIf { ui.selectedChildIds.isNotEmpty() },
                    onSelect = { viewModel.toggleChildSelection(child.id) },
                )
            }
        }
    }
    ui.fullScreenPhotoId?.let { photoId ->
        AlertDialog(
            onDismissRequest = viewModel::dismissFullScreenPhoto,
            text = { AsyncImage(model = viewModel.photoUrl(photoId), contentDescription = "Photo", modifier = Modifier.fillMaxWidth()) },
            confirmButton = { TextButton(onClick = viewModel::dismissFullScreenPhoto) { Text("Close") } },
            dismissButton = {
                Row {
                    // Earlier and Later move the photo by -1 and +1 positions.
                    TextButton(onClick = { viewModel.movePhoto(photoId, -1) }) { Text("Earlier") }
                    TextButton(onClick = { viewModel.movePhoto(photoId, 1) }) { Text("Later") }
                    // Delete closes the dialog first and then deletes the photo.
                    TextButton(onClick = { viewModel.dismissFullScreenPhoto(); viewModel.deletePhoto(photoId) }) { Text("Delete") }
                }
            },
        )
    }
    // prepareGallery runs before the picker opens, telling the view model whether the pick is for
    // the child being added.
    if (ui.showPhotoSource) PhotoSourceSheet(
        onCamera = { viewModel.showCamera() },
        onGallery = {
            viewModel.prepareGallery(ui.shotForChild)
            gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        onDismiss = viewModel::dismissPhotoSource,
    )
    // The add-child sheet is hidden while the photo source sheet shows, so the two are never on
    // screen together. Its photo button opens the source for a child shot.
    if (ui.showAddChildSheet && !ui.showPhotoSource) AddItemSheet(
        title = "Add inside ${node?.name.orEmpty()}",
        form = ui.addItem,
        types = add.types,
        owners = add.owners,
        modifier = Modifier.testTag("nodeDetail.addDialog"),
        onDismiss = viewModel::dismissAddChild,
        onName = viewModel::setChildName,
        onType = viewModel::setChildType,
        onOwner = viewModel::setChildOwner,
        onDescription = viewModel::setChildDescription,
        onAddPhoto = { viewModel.showPhotoSource(true) },
        onBoxChange = viewModel::setChildBox,
        onRetake = viewModel::retakeChild,
        onCreate = viewModel::createChild,
        onDiscard = viewModel.manualAdd::discard,
        onReviewFiling = { viewModel.manualAdd.reviewFiling(ui.addItem.actionId) },
    )
}

@Composable
private fun NodeMenuItem(label: String, tag: String, onClick: () -> Unit) {
    // The test tag is built from tag, for example nodeDetail.menu.edit.
    DropdownMenuItem(text = { Text(label) }, onClick = onClick, modifier = Modifier.testTag("nodeDetail.menu.$tag"))
}

// The Owner with a menu to give the Item to another one.
@Composable
private fun NodeOwner(name: String, owners: List<Pair<String, String>>, onOwner: (String) -> Unit) {
    // remember keeps the open flag across recompositions of this composable.
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }, modifier = Modifier.testTag("nodeDetail.owner")) { Text("Owner: $name") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Choosing an owner closes the menu and passes that owner's id, not its name.
            owners.forEach { (id, label) -> DropdownMenuItem(text = { Text(label) }, onClick = { open = false; onOwner(id) }) }
        }
    }
}
