/*
 * Route helpers for batch inventorize that pass every call to an ItemDestinationCodec using the
 * path "batchinventorize" and the argument "parentId".
 */
package com.norsarix.app.ui.navigation

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NamedNavArgument

object BatchInventorizeDestination {
    private val codec = ItemDestinationCodec("batchinventorize", "parentId", ::AddStartingPlaceTarget, AddStartingPlaceTarget::itemId)
    /**
     * These are getters, so each read goes back to the codec.
     */
    val pattern: String get() = codec.pattern
    val arguments: List<NamedNavArgument> get() = codec.arguments

    fun route(target: AddStartingPlaceTarget): String = codec.route(target)
    /**
     * The nullable return means this flow can open without a starting place.
     */
    fun targetOrNull(savedState: SavedStateHandle): AddStartingPlaceTarget? = codec.optional(savedState)
    fun savedState(target: AddStartingPlaceTarget): SavedStateHandle = codec.savedState(target)
}
