/*
 * Chooses which add screen to show for a retained-add destination by reading a flow from the
 * back-stack entry's arguments. It then renders that screen with a done callback that pops the
 * back stack. The class keeps only the nav controller, and its invoke extension runs inside a
 * navigation destination's animated content scope.
 */
package com.norsarix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norsarix.app.data.model.RetainedAddFlow
import com.norsarix.app.ui.add.ManualAddRecoveryScreen
import com.norsarix.app.ui.inventorize.InventorizeScreen
import com.norsarix.app.ui.quickadd.BatchAddScreen
import com.norsarix.app.ui.quickadd.QuickAddScreen

internal class AddRecoveryRouteContent(
    private val navController: NavHostController
) {
    /**
     * The AnimatedContentScope receiver is not used in this body. It only limits the call to
     * destination content.
     */
    @Composable
    fun AnimatedContentScope.invoke(
        entry: NavBackStackEntry
    ) {
        // The flow is decoded from the same route arguments that RetainedAddRouteContent encodes
        // with Screen.RetainedAdd.createRoute. Each flow value selects one of four screens.
        when (
            Screen.RetainedAdd
                .target(entry.arguments)
                .flow
        ) {
            // Every branch pops just this entry when done, returning to whichever destination
            // navigated here.
            RetainedAddFlow.Manual -> {
                ManualAddRecoveryScreen(
                    onDone = {
                        navController.popBackStack()
                    }
                )
            }

            RetainedAddFlow.Quick -> {
                QuickAddScreen(
                    onDone = {
                        navController.popBackStack()
                    }
                )
            }

            RetainedAddFlow.Inventorize -> {
                InventorizeScreen(
                    onDone = {
                        navController.popBackStack()
                    }
                )
            }

            RetainedAddFlow.Batch -> {
                BatchAddScreen(
                    onDone = {
                        navController.popBackStack()
                    }
                )
            }
        }
    }
}
