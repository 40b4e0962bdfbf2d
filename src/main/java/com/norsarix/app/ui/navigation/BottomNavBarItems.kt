package com.norsarix.app.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/**
 * One bar item per screen; an item is selected while its screen is the current destination or one
 * of its parents. Choosing an item pops back to the start destination, so back from a bar screen
 * returns to Browse.
 */
@Composable
internal fun RowScope.BottomNavBarItems(
    items: List<BottomNavItem>,
    currentDestination: NavDestination?,
    navController: NavHostController,
) {
    items.forEach { item ->
        NavigationBarItem(
            selected = currentDestination?.hierarchy?.any { it.route == item.screen.route } == true,
            onClick = {
                navController.navigate(item.screen.route) {
                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            },
            icon = item.icon,
            label = { Text(item.label) },
        )
    }
}
