/*
 * Pairs a screen with its bottom-bar label and composable icon.
 */
package com.norsarix.app.ui.navigation

import androidx.compose.runtime.Composable

data class BottomNavItem(
    val screen: Screen,
    val label: String,
    val icon: @Composable () -> Unit,
)
