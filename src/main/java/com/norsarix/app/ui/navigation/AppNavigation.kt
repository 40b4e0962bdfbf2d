/*
 * Chooses between two navigation trees depending on whether the picker view model's state holds an
 * inventory scope. With no scope, a single-route host shows a flow driven by flags: the picker,
 * settings, identity settings, the preset library and a full-screen connection dialog. Each
 * visible screen is reported to telemetry and to session.navigation. With a scope, a full NavHost
 * with a bottom bar maps each route to a destination object, logs analytics per back-stack entry,
 * and moves to the connection route when a connection review appears. Both trees read the same
 * connection view model.
 */
package com.norsarix.app.ui.navigation

import android.os.Build
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.norsarix.app.session.session
import com.norsarix.app.telemetry.AnalyticsEvent
import com.norsarix.app.telemetry.AnalyticsScreen
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.ui.identity.IdentitySettingsScreen
import com.norsarix.app.ui.inventories.InventoryConnectionScreen
import com.norsarix.app.ui.inventories.InventoryConnectionViewModel
import com.norsarix.app.ui.inventories.InventoryPickerScreen
import com.norsarix.app.ui.inventories.InventoryPickerViewModel
import com.norsarix.app.ui.settings.LocalClientErasureViewModel
import com.norsarix.app.ui.settings.SettingsScreen
import com.norsarix.app.ui.setups.PresetLibraryScreen
import com.norsarix.app.ui.theme.cardSurface
import com.norsarix.app.ui.theme.surface
import feedback.kit.FeedbackNavTracker
import kotlinx.coroutines.flow.first

@Composable
fun AppNavigation(
    viewModel: InventoryPickerViewModel = hiltViewModel(),
    connection: InventoryConnectionViewModel = hiltViewModel(),
    telemetry: ClientTelemetry,
) {
    val state by viewModel.state.collectAsState()
    // Keying on the scope discards everything composed inside whenever the selection changes, so
    // nav controllers, remembered flags and saveable state all start fresh for the new scope.
    key(state.scope) {
        // View models obtained below through hiltViewModel resolve against the store owner that
        // navigationOwner returns for the current scope, not against the activity's owner.
        CompositionLocalProvider(
            LocalViewModelStoreOwner provides viewModel.navigationOwner(state.scope),
        ) {
            if (state.scope == null) {
                // The one-route host gives UnselectedNavigation a back-stack entry, so
                // hiltViewModel calls inside it, such as the erasure view model, are scoped to
                // that entry.
                val navigation = rememberNavController()
                NavHost(navigation, Screen.Inventories.route) {
                    composable(Screen.Inventories.route) {
                        UnselectedNavigation(viewModel, connection, telemetry)
                    }
                }
            } else {
                InventoryNavigation(viewModel, connection, telemetry)
            }
        }
    }
}

/**
 * Navigates with local flags instead of a NavController; the order of the if chain below decides
 * which screen wins when several flags are set.
 */
@Composable
private fun UnselectedNavigation(
    viewModel: InventoryPickerViewModel,
    connection: InventoryConnectionViewModel,
    telemetry: ClientTelemetry,
) {
    val review by connection.state.collectAsState()
    val pendingConnection by connection.pendingInventoryId.collectAsState()
    // These two flags are saveable and so survive recreation; settingsVisible and libraryVisible
    // are plain remember and reset.
    var settingsErasureActive by rememberSaveable { mutableStateOf(false) }
    var identitySettingsVisible by rememberSaveable { mutableStateOf(false) }
    // Settings start open again when one of its saved sub-states was active.
    var settingsVisible by remember { mutableStateOf(settingsErasureActive || identitySettingsVisible) }
    var libraryVisible by remember { mutableStateOf(false) }
    // The review is checked first because the connection dialog overlays whatever screen is
    // underneath. For example, with settings open and a review present, the screen reported is
    // INVENTORY_CONNECTION.
    val screen = when {
        review != null -> AnalyticsScreen.INVENTORY_CONNECTION
        identitySettingsVisible -> AnalyticsScreen.IDENTITY_SETTINGS
        libraryVisible -> AnalyticsScreen.PRESET_LIBRARY
        settingsVisible -> AnalyticsScreen.SETTINGS
        else -> AnalyticsScreen.INVENTORIES
    }
    // Restarts when the screen or the reviewed inventory changes. It waits for the first state
    // accepted by isNotLoading and logs only if that state still has no scope, since a scoped
    // state hands over to InventoryNavigation, which logs its own screens.
    LaunchedEffect(telemetry, screen, review?.inventoryId) {
        if (viewModel.state.first(::isNotLoading).scope == null) {
            telemetry.analytics(AnalyticsEvent.Screen(screen))
        }
    }
    // Identity settings and the library are opened from settings without clearing settingsVisible,
    // so closing either one falls back to settings.
    if (identitySettingsVisible) {
        IdentitySettingsScreen(onBack = { identitySettingsVisible = false })
    } else if (libraryVisible) {
        PresetLibraryScreen(onBack = { libraryVisible = false })
    } else if (settingsVisible) {
        // Only settings needs a BackHandler here; identity and library leave through their own
        // onBack.
        BackHandler { settingsVisible = false }
        // The erasure callback writes the saveable flag that seeds settingsVisible after
        // recreation.
        SettingsScreen(
            onPresetLibrary = { libraryVisible = true },
            onIdentity = { identitySettingsVisible = true },
            localErasure = hiltViewModel<LocalClientErasureViewModel>(),
            onErasureVisibilityChanged = { settingsErasureActive = it },
        )
    } else InventoryPickerScreen(
        viewModel,
        null,
        onSelected = {},
        onSettings = { settingsVisible = true },
        onConnect = connection::open,
        onRecoverConnection = if (pendingConnection != null) connection::recover else null,
    )
    // The dialog is composed on top of whichever screen is showing, and dismissing it closes the
    // connection for the inventory of this particular review.
    review?.let { requested ->
        Dialog(
            onDismissRequest = { connection.close(requested.inventoryId) },
            properties = DialogProperties(decorFitsSystemWindows = false),
        ) {
            val view = LocalView.current
            // Compose hosts dialog content in a view whose parent provides the dialog window,
            // which gives access to that window's attributes.
            val window = (view.parent as DialogWindowProvider).window
            // SideEffect runs after every successful recomposition, so these window settings are
            // reapplied each time rather than set once.
            SideEffect {
                window.apply {
                    // Cutout modes need API 28; ALWAYS exists only from API 30, so API 28 and 29
                    // use SHORT_EDGES instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val params = attributes
                        params.layoutInDisplayCutoutMode =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                            } else {
                                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                            }
                        // The params are assigned back so the window picks up the changed cutout
                        // mode.
                        attributes = params
                    }
                    // Full width and height together with decorFitsSystemWindows = false let the
                    // connection screen cover the whole display.
                    setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                    )
                }
            }
            // Connecting needs nothing more here; the dialog closes through onDismissRequest, which
            // closes the connection for that inventory.
            InventoryConnectionScreen(viewModel = connection, onConnected = {})
        }
    }
    // Publishes the current route, its arguments and the back-stack route list to the session. The
    // first matching branch wins, and when the library is open without identity settings or a
    // review, no branch matches and nothing is sent.
    LaunchedEffect(
        review?.inventoryId,
        settingsVisible,
        libraryVisible,
        identitySettingsVisible,
    ) {
        when {
            // checkNotNull is needed because the delegated review property cannot be smart-cast
            // after the null check.
            review != null -> session.navigation(
                Screen.InventoryConnection.route,
                mapOf("inventoryId" to checkNotNull(review).inventoryId),
                listOf(Screen.Inventories.route, Screen.InventoryConnection.route),
            )
            identitySettingsVisible -> session.navigation(
                Screen.IdentitySettings.route,
                emptyMap(),
                listOf(Screen.Inventories.route, Screen.Settings.route, Screen.IdentitySettings.route),
            )
            settingsVisible && !libraryVisible -> session.navigation(
                Screen.Settings.route,
                emptyMap(),
                listOf(Screen.Inventories.route, Screen.Settings.route),
            )
            !settingsVisible && !libraryVisible -> session.navigation(
                Screen.Inventories.route,
                emptyMap(),
                listOf(Screen.Inventories.route),
            )
        }
    }
}

/**
 * Uses real NavController navigation. Screen analytics, feedback tracking and the jump to the
 * connection route all hang off the controller's back stack.
 */
@Composable
private fun InventoryNavigation(
    picker: InventoryPickerViewModel,
    connection: InventoryConnectionViewModel,
    telemetry: ClientTelemetry,
) {
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination
    val connectionReview by connection.state.collectAsState()

    // Keyed by the back-stack entry, so each navigation logs once. Routes with no Screen mapping
    // or no analytics value return early and log nothing.
    LaunchedEffect(telemetry, navBackStackEntry) {
        (Screen.fromRoute(currentDestination?.route)?.analytics
            ?: return@LaunchedEffect)
            .let { telemetry.analytics(AnalyticsEvent.Screen(it)) }
    }

    // Installed once per controller, because the key changes only if the controller is recreated.
    LaunchedEffect(navController) { FeedbackNavTracker.install(navController) }

    // Only the appearance of a review, or a change in its inventory id, triggers this. The route
    // check and launchSingleTop prevent a second connection entry. When the review becomes null,
    // nothing here navigates away.
    LaunchedEffect(connectionReview?.inventoryId) {
        if (connectionReview != null &&
            navController.currentDestination?.route != Screen.InventoryConnection.route
        ) {
            navController.navigate(Screen.InventoryConnection.route) {
                launchSingleTop = true
            }
        }
    }

    val bottomNavItems = listOf(
        BottomNavItem(Screen.Browse, "Browse") { Icon(Icons.Default.Dashboard, contentDescription = null) },
        BottomNavItem(Screen.Settings, "Settings") { Icon(Icons.Default.Settings, contentDescription = null) },
    )

    // The bar shows when the current destination or any of its parent graphs matches a bottom
    // item's route; with no destination yet, the comparison with true makes it false.
    val showBottomBar = currentDestination?.hierarchy?.any { destination ->
        bottomNavItems.any { it.screen.route == destination.route }
    } == true
    val navShape = RoundedCornerShape(
        topStart = 28.dp,
        topEnd = 28.dp,
    )

    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                // Shadow is applied before clip so the shadow is drawn outside the rounded clip
                // rather than cut off by it.
                NavigationBar(
                    modifier = Modifier
                        .shadow(
                            elevation = 12.dp,
                            shape = navShape,
                            ambientColor = Color(0x1A000000),
                            spotColor = Color(0x26000000),
                        )
                        .clip(navShape),
                    containerColor = cardSurface,
                    tonalElevation = 0.dp,
                ) {
                    // Selection state and click navigation for the items are handled by
                    // BottomNavBarItems using the current destination and controller.
                    BottomNavBarItems(
                        items = bottomNavItems,
                        currentDestination = currentDestination,
                        navController = navController,
                    )
                }
            }
        },
        containerColor = surface,
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = Screen.Browse.route,
            modifier = Modifier.padding(
                bottom = if (currentDestination?.route == Screen.Inventories.route) {
                    // The inventory picker route draws to the bottom edge. Every other route is
                    // padded by the scaffold's bottom inset, which includes the bar's height when
                    // the bar is shown.
                    0.dp
                } else {
                    innerPadding.calculateBottomPadding()
                },
            ),
        ) {
            // Each route builds a fresh destination object from the controller and hands it the
            // back-stack entry. Routes that register an arguments list make those arguments
            // available on that entry.
            composable(Screen.Browse.route) {
                with(BrowseDestination(navController, telemetry, picker)) { invoke(it) }
            }
            composable(Screen.Inventories.route) {
                PickerRoute(connection, picker, navController)(this, it)
            }
            composable(Screen.InventoryConnection.route) {
                ConnectionRoute(connection, navController)(this, it)
            }
            composable(Screen.Owners.route) {
                OwnersRoute(navController)(this, it)
            }
            composable(Screen.QuickAdd.route) { QuickAddRoute(navController)(this, it) }
            composable(Screen.RetainedAdds.route) { with(RetainedAddRouteContent(navController)) { invoke(it) } }
            composable(Screen.RetainedAdd.route, Screen.RetainedAdd.arguments) { with(AddRecoveryRouteContent(navController)) { invoke(it) } }
            composable(Screen.BatchAdd.route) { with(BatchAddRouteContent(navController)) { invoke(it) } }
            composable(Screen.Settings.route) {
                with(SettingsRouteContent(navController)) { invoke(it) }
            }
            composable(Screen.IdentitySettings.route) { with(IdentitySettingsDestination(navController)) { invoke(it) } }
            composable(Screen.PresetLibrary.route) { with(PresetLibraryDestination(navController)) { invoke(it) } }
            composable(Screen.InventorySetup.route) { with(InventorySetupDestination(navController)) { invoke(it) } }
            composable(Screen.SyncActivity.route) { SyncActivityDestination(navController)(this, it) }
            composable(Screen.ItemEditor.route, Screen.ItemEditor.arguments) { ItemEditorDestinationContent(navController)(this, it) }
            composable(Screen.DetailManagement.route, Screen.DetailManagement.arguments) { DetailManagementDestinationContent(navController)(this, it) }
            composable(Screen.NodeDetail.route, Screen.NodeDetail.arguments) { NodeDetailDestinationContent(navController, telemetry)(this, it) }
            composable(Screen.Inventorize.route, Screen.Inventorize.arguments) { InventorizeDestinationContent(navController)(this, it) }
            composable(Screen.BatchInventorize.route, Screen.BatchInventorize.arguments) { BatchAddDestination(navController)(this, it) }
        }
    }
}
