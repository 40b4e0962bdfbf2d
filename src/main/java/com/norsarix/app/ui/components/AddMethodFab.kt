/*
 * Draws an expandable add button whose menu of labelled actions opens above it, plus a dimming
 * scrim the caller can place behind the menu. The open state is not kept here: the caller passes
 * `expanded` in and receives every requested change through `onExpandedChange`, so the FAB toggle,
 * the back press and the scrim's `onDismiss` all feed that one callback. Choosing a menu item only
 * reports the item through `onMethod` and leaves the menu open until the caller changes
 * `expanded`.
 */
package com.norsarix.app.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norsarix.app.ui.theme.badgeLight
import com.norsarix.app.ui.theme.cardSurface
import com.norsarix.app.ui.theme.onSurface
import com.norsarix.app.ui.theme.primary

/**
 * Fills the whole area with a translucent `onSurface` tint and turns any tap on it into
 * `onDismiss`, so taps meant for content underneath close the menu instead.
 */
@Composable
fun AddMenuScrim(
    onDismiss: () -> Unit,
    testTag: String,
) {
    // `indication = null` needs an explicit interaction source; it is remembered so recomposition
    // keeps reusing the same instance.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(onSurface.copy(alpha = 0.32f))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onDismiss,
            )
            .testTag(testTag),
    )
}

/**
 * Stateless speed-dial; the caller must both hold `expanded` and apply changes from
 * `onExpandedChange`, otherwise taps have no visible effect.
 */
@Composable
fun AddMethodFab(
    methods: List<AddMethod>,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onMethod: (AddMethod) -> Unit,
    fabTestTag: String,
    menuTestTag: String,
    modifier: Modifier = Modifier,
    fabContentDescription: String = "Add",
) {
    // The back handler is registered only while the menu is open, so back closes the menu first.
    // When the menu is collapsed, back falls through to other handlers.
    if (expanded) {
        BackHandler {
            onExpandedChange(false)
        }
    }

    // The menu is declared before the FAB and both are end-aligned, so the items stack
    // right-aligned directly above the button.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // Items fade in while rising by a quarter of the menu's height. A 200 px menu starts 50 px
        // lower and slides up to its place, then leaves the same way.
        AnimatedVisibility(
            visible = expanded,
            enter = fadeIn() + slideInVertically(initialOffsetY = { it / 4 }),
            exit = fadeOut() + slideOutVertically(targetOffsetY = { it / 4 }),
        ) {
            Column(
                modifier = Modifier.testTag(menuTestTag),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // Items appear in list order from top to bottom, so the last method sits closest
                // to the FAB. A click passes that method to `onMethod` and does not collapse the
                // menu.
                methods.forEach { method ->
                    Surface(
                        onClick = { onMethod(method) },
                        modifier = Modifier.testTag(method.testTag),
                        shape = RoundedCornerShape(22.dp),
                        color = cardSurface,
                        shadowElevation = 6.dp,
                    ) {
                        Row(
                            modifier = Modifier.padding(start = 14.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Text(
                                text = method.label,
                                color = onSurface,
                                style = MaterialTheme.typography.labelLarge,
                            )
                            Spacer(Modifier.width(10.dp))
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .background(badgeLight, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The icon has no description because the `Text` beside it already
                                // gives the method's label.
                                Icon(
                                    imageVector = method.icon,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = primary,
                                )
                            }
                        }
                    }
                }
            }
        }

        // The same button opens and closes the menu by requesting the inverse of the current
        // `expanded`.
        FloatingActionButton(
            onClick = { onExpandedChange(!expanded) },
            modifier = Modifier.testTag(fabTestTag),
            shape = CircleShape,
            containerColor = primary,
            contentColor = Color.White,
            elevation = FloatingActionButtonDefaults.elevation(
                defaultElevation = 6.dp,
                pressedElevation = 8.dp,
            ),
        ) {
            // The icon and its accessibility text follow the state. `fabContentDescription` is
            // used only while collapsed, and the open state always reads "Close add menu".
            Icon(
                imageVector = if (expanded) Icons.Default.Close else Icons.Default.Add,
                contentDescription = if (expanded) "Close add menu" else fabContentDescription,
            )
        }
    }
}
