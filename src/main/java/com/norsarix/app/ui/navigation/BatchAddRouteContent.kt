package com.norsarix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norsarix.app.ui.quickadd.BatchAddScreen

internal class BatchAddRouteContent(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(
        entry: NavBackStackEntry
    ) {
        // The entry's arguments are not read. Done pops one entry, returning to the previous
        // destination.
        BatchAddScreen(
            onDone = {
                navController.popBackStack()
            }
        )
    }
}
