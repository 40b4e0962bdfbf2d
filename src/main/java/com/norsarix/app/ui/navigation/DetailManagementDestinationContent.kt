/*
 * Shows the detail-management screen as a navigation destination and pops it off the back stack
 * when the screen asks to go back.
 */
package com.norsarix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norsarix.app.ui.editor.DetailManagementScreen

/**
 * Keeps the controller so the back callback can leave this destination.
 */
internal class DetailManagementDestinationContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        DetailManagementScreen(onBack = { navController.popBackStack() })
    }
}
