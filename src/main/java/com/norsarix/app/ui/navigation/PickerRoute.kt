/*
 * Renders the inventory picker as a navigation destination and routes its callbacks either to the
 * back stack or to the connection view model. Selecting an inventory and going back both pop a
 * single entry.
 */
package com.norsarix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norsarix.app.ui.inventories.InventoryConnectionViewModel
import com.norsarix.app.ui.inventories.InventoryPickerScreen
import com.norsarix.app.ui.inventories.InventoryPickerViewModel

/**
 * The inventory picker. Opening an inventory is handed to [connection]; recovery is
 * offered only while a connection is pending.
 */
class PickerRoute(
    private val connection: InventoryConnectionViewModel,
    private val picker: InventoryPickerViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Collected so that each change of the pending id recomposes this route and adds or drops
        // the recover action.
        val pendingConnection by connection.pendingInventoryId.collectAsState()
        // Connect and recover are bound method references, remembered per connection instance so
        // they stay stable across recompositions.
        InventoryPickerScreen(
            viewModel = picker,
            onSelected = remember(navController) { { navController.popBackStack() } },
            onBack = remember(navController) { { navController.popBackStack() } },
            onConnect = remember(connection) { connection::open },
            onRecoverConnection = if (pendingConnection != null) remember(connection) { connection::recover } else null,
        )
    }
}
