/*
 * Shows the Item editor for this navigation entry; the editor's back action pops the back stack,
 * so leaving it returns to whichever screen opened the editor.
 */
package com.norsarix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norsarix.app.ui.editor.ItemEditorScreen

internal class ItemEditorDestinationContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ItemEditorScreen(onBack = { navController.popBackStack() })
    }
}
