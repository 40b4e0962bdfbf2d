/*
 * Hosts the browse screen in the navigation graph and turns each of its user actions into a
 * navigation call, logging a session action or analytics event first for some of them. The
 * constructor takes the shared nav controller, telemetry and inventory picker view model, while
 * the composable invoke extension runs for a back stack entry. A disposable effect ties a
 * destination listener to that composition so the view model's search ends once navigation moves
 * away.
 */
package com.norsarix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController

import com.norsarix.app.session.session
import com.norsarix.app.telemetry.AnalyticsAddMethod
import com.norsarix.app.telemetry.AnalyticsEvent
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.ui.browse.BrowseScreen
import com.norsarix.app.ui.browse.BrowseViewModel
import com.norsarix.app.ui.inventories.InventoryPickerViewModel

internal class BrowseDestination(
    private val navController: NavHostController,
    private val telemetry: ClientTelemetry,
    private val picker: InventoryPickerViewModel,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Taken from the current view model store owner, so recompositions of this entry reuse the
        // same instance.
        val vm: BrowseViewModel = hiltViewModel()

        // Ends the search once the current destination is no longer this entry.
        DisposableEffect(navController, entry, vm) {
            val listener = NavController.OnDestinationChangedListener { controller, _, _ ->
                if (controller.currentBackStackEntry?.id != entry.id) {
                    vm.endSearch()
                }
            }
            navController.addOnDestinationChangedListener(listener)
            // Removing the listener on dispose keeps it from outliving this composition, and the
            // effect restarts if the controller, entry or view model changes.
            onDispose { navController.removeOnDestinationChangedListener(listener) }
        }

        // Node clicks and owners log session actions, and the two add paths log add-method
        // analytics. The inventories callback navigates first and then refreshes the picker.
        BrowseScreen(
            onNodeClick = { nodeId ->
                session.action("browse.openNode", "nodeId" to nodeId)
                navController.navigate(Screen.NodeDetail.createRoute(NodeDetailTarget(nodeId)))
            },
            onQuickAdd = {
                telemetry.analytics(AnalyticsEvent.AddMethod(AnalyticsAddMethod.QUICK_ADD))
                navController.navigate(Screen.QuickAdd.route)
            },
            onBatch = {
                telemetry.analytics(AnalyticsEvent.AddMethod(AnalyticsAddMethod.BATCH))
                navController.navigate(Screen.BatchAdd.route)
            },
            onOwners = {
                session.action("browse.owners")
                navController.navigate(Screen.Owners.route)
            },
            onInventories = {
                navController.navigate(Screen.Inventories.route)
                picker.refresh()
            },
            viewModel = vm,
            onRetainedAdds = {
                navController.navigate(Screen.RetainedAdds.route)
            },
        )
    }
}
