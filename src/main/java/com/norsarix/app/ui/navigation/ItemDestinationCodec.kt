/*
 * Builds a route pattern, concrete routes and saved-state contents for a single string argument,
 * and rebuilds a typed target from saved state. The target is turned into that string by itemId
 * and back into a target by create.
 */
package com.norsarix.app.ui.navigation

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NamedNavArgument
import androidx.navigation.navArgument
import androidx.navigation.NavType

/** Stores and encodes one opaque Item identity as a required route/save-state argument. */
internal class ItemDestinationCodec<T : Any>(
  private val path: String,
  private val argument: String,
  private val create: (String) -> T,
  private val itemId: (T) -> String,
) {
  val pattern = "$path/{$argument}"
  val arguments: List<NamedNavArgument> = listOf(
    navArgument(argument) { type = NavType.StringType },
  )

  /**
   * The identity is URI-encoded so characters such as a slash cannot split it into extra path
   * segments.
   */
  fun route(target: T): String = "$path/" +
    Uri.encode(itemId(target))

  /**
   * A missing argument throws here, and a present value still goes through create, which may
   * reject it.
   */
  fun required(savedState: SavedStateHandle): T = create(
    savedState.get<String>(argument)
      ?: throw IllegalArgumentException("Missing navigation Item argument"),
  )

  /**
   * Returns null only when the argument is absent.
   */
  fun optional(savedState: SavedStateHandle): T? =
    savedState.get<String>(argument)?.let(create)

  /**
   * Stores the raw, unencoded identity under the key that required and optional read.
   */
  fun savedState(target: T): SavedStateHandle = SavedStateHandle(
    mapOf(argument to itemId(target)),
  )
}
