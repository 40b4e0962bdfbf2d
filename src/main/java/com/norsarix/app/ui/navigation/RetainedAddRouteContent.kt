/*
 * Shows the retained adds list and handles leaving it. Back pops this entry. Continuing with a
 * chosen target pushes the RetainedAdd route for that target, which AddRecoveryRouteContent
 * decodes to pick its add screen.
 */
package com.norsarix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norsarix.app.data.model.RetainedAddTarget
import com.norsarix.app.ui.add.RetainedAddsScreen

internal class RetainedAddRouteContent(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(
        entry: NavBackStackEntry
    ) {
        RetainedAddsScreen(
            onBack = {
                navController.popBackStack()
            },
            onContinue = { target: RetainedAddTarget ->
                navController.navigate(
                    Screen.RetainedAdd.createRoute(target)
                )
            }
        )
    }
}
