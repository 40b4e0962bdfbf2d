package com.norsarix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norsarix.app.ui.sync.SyncActivityScreen

/**
 * Shows the sync-activity screen as a navigation destination and pops it off the back stack when
 * the screen asks to go back.
 */
internal class SyncActivityDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SyncActivityScreen(onBack = { navController.popBackStack() })
    }
}
