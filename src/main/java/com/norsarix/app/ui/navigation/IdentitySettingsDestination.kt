/*
 * Shows the identity settings screen as a navigation destination, and its back action pops the
 * controller's back stack to return to the screen that opened it.
 */
package com.norsarix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norsarix.app.ui.identity.IdentitySettingsScreen

internal class IdentitySettingsDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        IdentitySettingsScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
