/*
 * Shows the inventory setup screen as a navigation destination. Back pops the controller's back
 * stack, and managing presets pushes the preset library route on top, so leaving that screen
 * returns here.
 */
package com.norsarix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norsarix.app.ui.setups.InventorySetupScreen

internal class InventorySetupDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        InventorySetupScreen(
            onBack = { navController.popBackStack() },
            onManagePresets = { navController.navigate(Screen.PresetLibrary.route) },
        )
    }
}
