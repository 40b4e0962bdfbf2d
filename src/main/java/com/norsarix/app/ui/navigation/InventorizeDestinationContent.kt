/*
 * Shows the inventorize screen as a navigation destination and pops it off the back stack once the
 * screen reports it is done.
 */
package com.norsarix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norsarix.app.ui.inventorize.InventorizeScreen

/**
 * Keeps the controller so the completion callback can leave this destination.
 */
internal class InventorizeDestinationContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        InventorizeScreen(onDone = { navController.popBackStack() })
    }
}
