/*
 * Builds and parses the detail-management route, which carries one required string argument
 * holding the item id. The route builder URL-encodes the id. Both target readers throw
 * IllegalArgumentException when the argument is missing, and DetailManagementTarget then checks
 * its format.
 */
package com.norsarix.app.ui.navigation

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavType
import androidx.navigation.navArgument

object DetailManagementDestination {
    private const val PATH = "detailManagement"
    private const val ITEM_ARGUMENT = "detailManagementItem"
    val pattern = "$PATH/{$ITEM_ARGUMENT}"
    val arguments: List<NamedNavArgument> = listOf(navArgument(ITEM_ARGUMENT) { type = NavType.StringType })

    /**
     * The target's id is only hex digits, so Uri.encode leaves it unchanged.
     */
    fun route(target: DetailManagementTarget): String = "$PATH/${Uri.encode(target.itemId)}"

    fun target(arguments: Bundle?): DetailManagementTarget = DetailManagementTarget(
        requireNotNull(arguments?.getString(ITEM_ARGUMENT)) { "Missing Detail-management route argument" },
    )

    /**
     * Reads the same argument key, for callers that have a SavedStateHandle instead of a Bundle.
     */
    fun target(savedState: SavedStateHandle): DetailManagementTarget = DetailManagementTarget(
        requireNotNull(savedState.get<String>(ITEM_ARGUMENT)) { "Missing Detail-management saved-state argument" },
    )
}
