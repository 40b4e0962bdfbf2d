/*
 * Connects the node detail screen to navigation: each callback the screen raises either pushes
 * another route built from a typed target or pops the back stack. Drill-in, both add paths and
 * back first report a named session action. The two add paths also send an add-method analytics
 * event, plain or batch, before navigating. Edit, detail management and open location report
 * nothing.
 */
package com.norsarix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norsarix.app.session.session
import com.norsarix.app.telemetry.AnalyticsAddMethod
import com.norsarix.app.telemetry.AnalyticsEvent
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.ui.nodedetail.NodeDetailScreen

internal class NodeDetailDestinationContent(private val navController: NavHostController, private val telemetry: ClientTelemetry) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Drilling in pushes a new NodeDetail entry on top of this one, so back from a child
        // returns here. Opening the location instead pops every entry above Browse in one step,
        // however deep the user went.
        NodeDetailScreen(
            onDrillIn = { id ->
                session.action("nodeDetail.openChild", "nodeId" to id)
                navController.navigate(Screen.NodeDetail.createRoute(NodeDetailTarget(id)))
            },
            onAddInside = { parentId ->
                telemetry.analytics(AnalyticsEvent.AddMethod(AnalyticsAddMethod.INVENTORIZE))
                session.action("nodeDetail.inventorize", "parentId" to parentId)
                navController.navigate(Screen.Inventorize.createRoute(AddStartingPlaceTarget(parentId)))
            },
            onBatchAddInside = { parentId ->
                telemetry.analytics(AnalyticsEvent.AddMethod(AnalyticsAddMethod.BATCH))
                session.action("nodeDetail.batchInventorize", "parentId" to parentId)
                navController.navigate(Screen.BatchInventorize.createRoute(AddStartingPlaceTarget(parentId)))
            },
            onBack = {
                session.action("nodeDetail.back")
                navController.popBackStack()
            },
            onEditItem = { itemId ->
                navController.navigate(Screen.ItemEditor.createRoute(ItemEditorTarget(itemId)))
            },
            onManageDetail = { nodeId ->
                navController.navigate(Screen.DetailManagement.createRoute(DetailManagementTarget(nodeId)))
            },
            onOpenLocation = {
                // Pop back to the Browse route, clearing the entries above it
                // while keeping Browse itself on the stack.
                navController.popBackStack(Screen.Browse.route, inclusive = false)
            },
        )
    }
}
