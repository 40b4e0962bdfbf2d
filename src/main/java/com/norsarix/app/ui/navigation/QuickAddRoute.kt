package com.norsarix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norsarix.app.ui.quickadd.QuickAddScreen

class QuickAddRoute(
    private val navController: NavHostController,
) {
    /**
     * Done removes one entry. Keying remember on navController keeps the same lambda across
     * recompositions.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) = QuickAddScreen(
        onDone = remember(navController) { { navController.popBackStack() } },
    )
}
