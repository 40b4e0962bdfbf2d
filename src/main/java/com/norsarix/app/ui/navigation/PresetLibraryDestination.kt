/*
 * Shows the preset library screen as a navigation destination, and its back action pops the back
 * stack to return to the entry beneath, such as inventory setup.
 */
package com.norsarix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norsarix.app.ui.setups.PresetLibraryScreen

internal class PresetLibraryDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        PresetLibraryScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
