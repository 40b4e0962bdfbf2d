/*
 * Builds the item-editor route with the item id in one path segment and reads the id back from a
 * Bundle or SavedStateHandle, throwing IllegalArgumentException if it is missing.
 */
package com.norsarix.app.ui.navigation

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NamedNavArgument
import androidx.navigation.navArgument
import androidx.navigation.NavType

/** Encodes the Item identity for the Item editor route. */
object ItemEditorDestination {
  private const val PATH = "itemEditor"
  private const val ITEM_ARGUMENT = "itemEditorItem"
  val pattern = "$PATH/{$ITEM_ARGUMENT}"
  val arguments: List<NamedNavArgument> = listOf(
    navArgument(ITEM_ARGUMENT) { type = NavType.StringType },
  )

  /**
   * URI-encoding keeps reserved characters from splitting the path, so the id "a/b" gives
   * "itemEditor/a%2Fb".
   */
  fun route(target: ItemEditorTarget): String = "$PATH/${Uri.encode(target.itemId)}"

  fun target(arguments: Bundle?): ItemEditorTarget = ItemEditorTarget(
    requireNotNull(arguments?.getString(ITEM_ARGUMENT)) {
      "Missing Item-editor route argument"
    },
  )

  fun target(savedState: SavedStateHandle): ItemEditorTarget = ItemEditorTarget(
    requireNotNull(savedState.get<String>(ITEM_ARGUMENT)) {
      "Missing Item-editor saved-state argument"
    },
  )
}
