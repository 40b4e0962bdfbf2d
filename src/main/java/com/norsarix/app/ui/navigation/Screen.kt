/*
 * Lists the app's navigation destinations as singletons, each pairing its route string with the
 * screen reported to analytics. Plain screens use a fixed route. Screens that take arguments
 * borrow their route pattern, argument list and route builder from a matching destination object,
 * so the graph declaration and the navigating call sites share one definition. fromRoute maps a
 * route string back to its screen through a registry built on first use.
 */
package com.norsarix.app.ui.navigation

import android.os.Bundle
import androidx.navigation.NamedNavArgument
import com.norsarix.app.data.model.RetainedAddTarget
import com.norsarix.app.telemetry.AnalyticsScreen

/**
 * The route is the key for declaring the graph entry and for looking the screen up again;
 * analytics values need not be unique, as BatchAdd and BatchInventorize both report BATCH.
 */
sealed class Screen(val route: String, val analytics: AnalyticsScreen) {
    data object Inventories : Screen("inventories", AnalyticsScreen.INVENTORIES)
    data object InventoryConnection : Screen("inventoryConnection", AnalyticsScreen.INVENTORY_CONNECTION)
    data object Browse : Screen("browse", AnalyticsScreen.BROWSE)
    data object QuickAdd : Screen("quickadd", AnalyticsScreen.QUICK_ADD)
    data object BatchAdd : Screen("batchadd", AnalyticsScreen.BATCH)
    data object RetainedAdds : Screen("retainedAdds", AnalyticsScreen.RETAINED_ADDS)
    /**
     * Its route is a pattern, so navigate with createRoute rather than route; target reads the
     * same arguments back out of a received Bundle, keeping both directions inside
     * RetainedAddDestination.
     */
    data object RetainedAdd : Screen(RetainedAddDestination.pattern, AnalyticsScreen.RETAINED_ADD) {
        val arguments: List<NamedNavArgument> = RetainedAddDestination.arguments
        fun createRoute(target: RetainedAddTarget): String = RetainedAddDestination.route(target)
        fun target(arguments: Bundle?): RetainedAddTarget = RetainedAddDestination.target(arguments)
    }
    data object SyncActivity : Screen("syncActivity", AnalyticsScreen.SYNC_ACTIVITY)
    data object Settings : Screen("settings", AnalyticsScreen.SETTINGS)
    data object IdentitySettings : Screen("identitySettings", AnalyticsScreen.IDENTITY_SETTINGS)
    data object PresetLibrary : Screen("presetLibrary", AnalyticsScreen.PRESET_LIBRARY)
    data object InventorySetup : Screen("inventorySetup", AnalyticsScreen.INVENTORY_SETUP)
    data object Owners : Screen("owners", AnalyticsScreen.OWNERS)
    data object ItemEditor : Screen(ItemEditorDestination.pattern, AnalyticsScreen.ITEM_EDITOR) {
        val arguments: List<NamedNavArgument> = ItemEditorDestination.arguments
        fun createRoute(target: ItemEditorTarget): String = ItemEditorDestination.route(target)
    }
    data object DetailManagement :
        Screen(DetailManagementDestination.pattern, AnalyticsScreen.DETAILS) {
        val arguments: List<NamedNavArgument> = DetailManagementDestination.arguments
        fun createRoute(target: DetailManagementTarget): String =
            DetailManagementDestination.route(target)
    }
    data object NodeDetail : Screen(NodeDetailDestination.pattern, AnalyticsScreen.ITEM_DETAILS) {
        val arguments: List<NamedNavArgument> = NodeDetailDestination.arguments
        fun createRoute(target: NodeDetailTarget): String = NodeDetailDestination.route(target)
    }
    /**
     * Inventorize and BatchInventorize take the same target type but build their routes through
     * different destination objects.
     */
    data object Inventorize : Screen(InventorizeDestination.pattern, AnalyticsScreen.INVENTORIZE) {
        val arguments: List<NamedNavArgument> = InventorizeDestination.arguments
        fun createRoute(target: AddStartingPlaceTarget): String =
            InventorizeDestination.route(target)
    }

    data object BatchInventorize :
        Screen(BatchInventorizeDestination.pattern, AnalyticsScreen.BATCH) {
        val arguments: List<NamedNavArgument> = BatchInventorizeDestination.arguments
        fun createRoute(target: AddStartingPlaceTarget): String =
            BatchInventorizeDestination.route(target)
    }

    companion object {
        /**
         * Lazy so the list is first read after the nested objects exist; an eager list in the
         * companion could be filled while one of them is still initializing, leaving a null entry.
         * A new screen must also be added here, or fromRoute will not find it.
         */
        private val registered: List<Screen> by lazy {
            listOf(
                Inventories,
                InventoryConnection,
                Browse,
                QuickAdd,
                BatchAdd,
                RetainedAdds,
                RetainedAdd,
                SyncActivity,
                Settings,
                IdentitySettings,
                PresetLibrary,
                InventorySetup,
                Owners,
                ItemEditor,
                DetailManagement,
                NodeDetail,
                Inventorize,
                BatchInventorize
            )
        }

        /**
         * Exact string match against each stored route, so for argument screens a route built by
         * createRoute matches only if it equals the pattern; a null route, an unknown route, or a
         * route shared by two screens gives null.
         */
        fun fromRoute(route: String?): Screen? = registered.singleOrNull { it.route == route }
    }
}
