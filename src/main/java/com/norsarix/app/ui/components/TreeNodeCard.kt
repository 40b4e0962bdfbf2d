/*
 * Renders one node of an item tree as a tappable card and maps icon keys to Material icons for it.
 * TreeNodeCard lays out a row of an optional selection checkbox, a leading image, a text column
 * and a trailing arrow, and typeIcon supplies the fallback image when no thumbnail URL is given.
 * Taps go to onClick, while long presses and checkbox toggles both go to onSelect. The selected
 * parameter switches selection mode on: when it is null, no checkbox appears and no selected state
 * is exposed to accessibility services.
 */
package com.norsarix.app.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DoorFront
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Power
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.norsarix.app.data.model.Item
import com.norsarix.app.ui.theme.badgeLight
import com.norsarix.app.ui.theme.cardSurface
import com.norsarix.app.ui.theme.onSurface
import com.norsarix.app.ui.theme.onSurfaceSecondary
import com.norsarix.app.ui.theme.onSurfaceTertiary
import com.norsarix.app.ui.theme.primary

/**
 * Maps an icon key to a filled Material icon; "package" and "box" share the same icon, and null or
 * any unlisted key, such as "car", falls through to the folder icon.
 */
fun typeIcon(icon: String?): ImageVector = when (icon) {
    "door-open" -> Icons.Filled.DoorFront
    "building" -> Icons.Filled.Home
    "package" -> Icons.Filled.Inventory2
    "wrench" -> Icons.Filled.Build
    "box" -> Icons.Filled.Inventory2
    "lamp" -> Icons.Filled.Lightbulb
    "plug" -> Icons.Filled.Power
    "settings" -> Icons.Filled.Settings
    "layout-grid" -> Icons.Filled.GridView
    else -> Icons.Filled.Folder
}

/**
 * Shows the node's name, type label, counts, description and optional id; inlineMeta picks between
 * a single-line metadata layout and a two-line one with small icons beside each count. selected
 * and onSelect are independent, so a caller can show a checked state without giving any way to
 * toggle it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TreeNodeCard(
    node: Item,
    thumbnailUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    inlineMeta: Boolean = false,
    typeLabel: String,
    typeIconName: String? = null,
    selected: Boolean? = null,
    onSelect: (() -> Unit)? = null,
    showIdentity: Boolean = false,
) {
    // The test tag embeds the node id, so a test can locate the card for one node, for example
    // "node.card.42". A null onSelect leaves long press with no handler, so only plain taps reach
    // onClick.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("node.card.${node.id}")
            .draggable(
                state = rememberDraggableState {},
                orientation = Orientation.Horizontal,
            )
            .combinedClickable(onLongClick = onSelect, onClick = onClick)
            .semantics {
                // Only set in selection mode, so cards in an ordinary list expose no selected
                // state rather than an unselected one.
                if (selected != null) this.selected = selected
            },
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = cardSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        // The 16dp padding sits inside the card, so every child below shares the same inset from
        // the rounded edges.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox shows only when a selection state is given; a non-null onSelect alone
            // never makes it appear.
            if (selected != null) {
                // With a null onSelect, onCheckedChange is null and Material3 draws the box as
                // display-only. The wrapper discards the new Boolean and just calls onSelect, so
                // the caller decides the new state. It is remembered against the toggle lambda so
                // a fresh wrapper is made only when that lambda changes.
                Checkbox(
                    checked = selected,
                    onCheckedChange = onSelect?.let { toggle ->
                        remember(toggle) { { _: Boolean -> toggle() } }
                    },
                )
            }
            // A non-null URL is loaded even if it is empty or fails; the type-icon badge is used
            // only when no URL is given at all.
            if (thumbnailUrl != null) {
                // The image is cropped to fill a 56dp square with 16dp corners, matching the badge
                // below so rows with and without photos line up.
                AsyncImage(
                    model = thumbnailUrl,
                    contentDescription = node.name,
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The badge is the same 56dp size and corner radius as the thumbnail, so text
                // columns start at the same x position in every row.
                Surface(
                    modifier = Modifier.size(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = badgeLight,
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon comes from typeIconName and its description from typeLabel, so
                        // the two can describe different things if a caller passes mismatched
                        // values.
                        Icon(
                            imageVector = typeIcon(typeIconName),
                            contentDescription = typeLabel,
                            tint = primary,
                        )
                    }
                }
            }
            Spacer(Modifier.width(14.dp))
            // Weight 1 lets the text column take all width left after the image and the arrow,
            // which keeps the arrow pinned to the card's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = node.name,
                    color = onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The inline layout packs the type label and counts into one text line separated
                // by bullets; for example, with 3 children and 1 photo it reads "Shelf  •  3 items
                // •  1 photo".
                if (inlineMeta) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = typeLabel,
                            color = primary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Counts of zero, and any negative count, are left out; exactly 1 uses the
                        // singular word.
                        if (node.childCount > 0) {
                            Text(
                                text = "  •  ${
                                    if (node.childCount == 1) {
                                        "1 item"
                                    } else {
                                        "${node.childCount} items"
                                    }
                                }",
                                color = onSurfaceTertiary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Follows the same rules as the child count: hidden when not positive and
                        // singular only at exactly 1.
                        if (node.photoCount > 0) {
                            Text(
                                text = "  •  ${
                                    if (node.photoCount == 1) {
                                        "1 photo"
                                    } else {
                                        "${node.photoCount} photos"
                                    }
                                }",
                                color = onSurfaceTertiary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                } else {
                    // Puts the type label on its own line, with the counts moved to a separate row
                    // below.
                    Text(
                        text = typeLabel,
                        color = primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The 4dp spacer and the counts row are added only when at least one count is
                    // positive, so a node with no children or photos has no empty gap under its
                    // label.
                    if (node.childCount > 0 || node.photoCount > 0) {
                        Spacer(Modifier.height(4.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Each count is an icon and text pair spaced 4dp apart, and the pairs
                            // are 12dp apart from each other.
                            if (node.childCount > 0) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Decorative only: the adjacent text already states the count,
                                    // so the icon has no content description.
                                    Icon(
                                        imageVector = Icons.Filled.Inventory2,
                                        contentDescription = null,
                                        modifier = Modifier.size(14.dp),
                                        tint = onSurfaceTertiary,
                                    )
                                    Text(
                                        text = if (node.childCount == 1) {
                                            "1 item"
                                        } else {
                                            "${node.childCount} items"
                                        },
                                        color = onSurfaceTertiary,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            if (node.photoCount > 0) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Decorative only, like the child-count icon above.
                                    Icon(
                                        imageVector = Icons.Filled.Photo,
                                        contentDescription = null,
                                        modifier = Modifier.size(14.dp),
                                        tint = onSurfaceTertiary,
                                    )
                                    Text(
                                        text = if (node.photoCount == 1) {
                                            "1 photo"
                                        } else {
                                            "${node.photoCount} photos"
                                        },
                                        color = onSurfaceTertiary,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                }
                // A null, empty or whitespace-only description adds no line at all, and a long one
                // is limited to a single line.
                node.description?.takeIf { it.isNotBlank() }?.let { description ->
                    Text(
                        text = description,
                        color = onSurfaceSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                    )
                }
                // The raw id is shown only on request and is formatted as "Item ID: " followed by
                // the id.
                if (showIdentity) {
                    Text(
                        text = "Item ID: ${node.id}",
                        color = onSurfaceSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The auto-mirrored arrow flips in right-to-left layouts, so it always points toward
            // the reading direction's end.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = "Open",
                tint = onSurfaceTertiary,
            )
        }
    }
}
