/*
 * Exposes the node-detail route by forwarding its pattern, arguments, route building and argument
 * reading to an ItemDestinationCodec set up with this path and argument name.
 */
package com.norsarix.app.ui.navigation

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NamedNavArgument

/** Stores the single required Item identity accepted by the Node detail route. */
object NodeDetailDestination {
  private const val PATH = "nodeDetail"
  private const val NODE_ARGUMENT = "nodeId"
  /**
   * The constructor and property references give the codec a way to turn an id into a
   * NodeDetailTarget and back.
   */
  private val codec = ItemDestinationCodec(
    path = PATH,
    argument = NODE_ARGUMENT,
    create = ::NodeDetailTarget,
    itemId = NodeDetailTarget::itemId,
  )

  /**
   * Getters forward every read to the codec.
   */
  val pattern: String get() = codec.pattern
  val arguments: List<NamedNavArgument> get() = codec.arguments

  fun route(target: NodeDetailTarget): String = codec.route(target)

  fun target(savedState: SavedStateHandle): NodeDetailTarget = codec.required(savedState)

  fun savedState(target: NodeDetailTarget): SavedStateHandle = codec.savedState(target)
}
