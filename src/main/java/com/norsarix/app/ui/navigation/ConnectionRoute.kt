package com.norsarix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norsarix.app.ui.inventories.InventoryConnectionScreen
import com.norsarix.app.ui.inventories.InventoryConnectionViewModel

/**
 * Shows the pending connection for review, and leaves this screen when there is none.
 */
class ConnectionRoute(
    private val connection: InventoryConnectionViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val state by connection.state.collectAsState()
        if (state == null) {
            // Nothing to review: leave this screen if it is still the current one.
            LaunchedEffect(Unit) {
                // The route check keeps this from popping some other screen if navigation has
                // already moved on. Keyed on Unit, the effect starts once while the state stays
                // null.
                if (navController.currentDestination?.route == Screen.InventoryConnection.route) navController.popBackStack()
            }
            return
        }
        // Once connected, returns to Browse and keeps it, dropping every screen stacked above it,
        // not just this one.
        InventoryConnectionScreen(
            viewModel = connection,
            onConnected = remember(navController) {
                { navController.popBackStack(Screen.Browse.route, inclusive = false) }
            },
        )
    }
}
