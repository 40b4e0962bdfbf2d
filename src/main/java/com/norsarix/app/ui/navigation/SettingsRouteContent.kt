/*
 * Renders the settings screen and turns each of its four navigation callbacks into a push of a
 * fixed route. Settings stays underneath on the back stack, so going back from any of those
 * screens returns here.
 */
package com.norsarix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norsarix.app.ui.settings.LocalClientErasureViewModel
import com.norsarix.app.ui.settings.SettingsScreen

internal class SettingsRouteContent(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(
        entry: NavBackStackEntry
    ) {
        // Hilt obtains the erasure view model from the current view model store owner. Inside a
        // navigation destination that owner is its back-stack entry, so the view model is kept
        // while this entry stays on the stack.
        SettingsScreen(
            onSyncActivity = {
                navController.navigate(Screen.SyncActivity.route)
            },
            onPresetLibrary = {
                navController.navigate(Screen.PresetLibrary.route)
            },
            onSetup = {
                navController.navigate(Screen.InventorySetup.route)
            },
            onIdentity = {
                navController.navigate(Screen.IdentitySettings.route)
            },
            localErasure = hiltViewModel<LocalClientErasureViewModel>()
        )
    }
}
