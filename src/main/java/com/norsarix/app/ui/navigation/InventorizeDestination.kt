/*
 * Route helpers for inventorize that pass every call to an ItemDestinationCodec using the path
 * "inventorize" and the same "parentId" argument as batch inventorize.
 */
package com.norsarix.app.ui.navigation

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NamedNavArgument

object InventorizeDestination {
    private val codec = ItemDestinationCodec("inventorize", "parentId", ::AddStartingPlaceTarget, AddStartingPlaceTarget::itemId)
    val pattern: String get() = codec.pattern
    val arguments: List<NamedNavArgument> get() = codec.arguments

    fun route(target: AddStartingPlaceTarget): String = codec.route(target)
    /**
     * InventorizeViewModel uses this nullable result as its optional parent id.
     */
    fun targetOrNull(savedState: SavedStateHandle): AddStartingPlaceTarget? = codec.optional(savedState)
    fun savedState(target: AddStartingPlaceTarget): SavedStateHandle = codec.savedState(target)
}
