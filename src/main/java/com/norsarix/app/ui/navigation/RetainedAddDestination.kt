/*
 * Converts a RetainedAddTarget to and from a two-segment route, a Bundle and a SavedStateHandle,
 * all using the same two keys. Every reader ends in decode, which requires both values and maps
 * the flow through fromWire. The overloads that take an expected flow also check that the stored
 * workflow matches it.
 */
package com.norsarix.app.ui.navigation

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NamedNavArgument
import androidx.navigation.navArgument
import androidx.navigation.NavType
import com.norsarix.app.data.model.RetainedAddFlow
import com.norsarix.app.data.model.RetainedAddTarget

/** Encodes the retained-Add workflow selector and opaque resumable handle. */
object RetainedAddDestination {
  private const val PATH = "retainedAdd"
  private const val FLOW_ARGUMENT = "flow"
  private const val HANDLE_ARGUMENT = "resumeAdd"
  /**
   * The flow segment comes before the handle, in the same order that route writes them.
   */
  val pattern = "$PATH/{$FLOW_ARGUMENT}/{$HANDLE_ARGUMENT}"
  val arguments: List<NamedNavArgument> = listOf(
    navArgument(FLOW_ARGUMENT) { type = NavType.StringType },
    navArgument(HANDLE_ARGUMENT) { type = NavType.StringType },
  )

  /**
   * Each segment is encoded on its own, so a slash inside the handle stays within its segment.
   */
  fun route(target: RetainedAddTarget): String =
    "$PATH/${Uri.encode(target.flow.wireName)}/${Uri.encode(target.handle)}"

  /**
   * A null Bundle throws here, while a missing key fails inside decode.
   */
  fun target(arguments: Bundle?): RetainedAddTarget {
    val values = requireNotNull(arguments) { "Missing retained Add route arguments" }
    return decode(values.getString(FLOW_ARGUMENT), values.getString(HANDLE_ARGUMENT))
  }

  fun targetOrNull(savedState: SavedStateHandle): RetainedAddTarget? {
    val flow = savedState.get<String>(FLOW_ARGUMENT)
    val handle = savedState.get<String>(HANDLE_ARGUMENT)
    // Only when both values are absent is there no target; if just one is present, decode throws
    // for the missing half.
    if (flow == null && handle == null) return null
    return decode(flow, handle)
  }

  fun requireTarget(
    savedState: SavedStateHandle,
    expectedFlow: RetainedAddFlow,
  ): RetainedAddTarget {
    val target = requireNotNull(targetOrNull(savedState)) {
      "Missing retained Add saved-state arguments"
    }
    require(target.flow == expectedFlow) { "Retained Add route selected the wrong workflow" }
    return target
  }

  fun targetOrNull(
    savedState: SavedStateHandle,
    expectedFlow: RetainedAddFlow,
  ): RetainedAddTarget? {
    val target = targetOrNull(savedState)
    // Unlike requireTarget, this allows an absent target but still rejects a present one with
    // another flow.
    require(target == null || target.flow == expectedFlow) {
      "Retained Add route selected the wrong workflow"
    }
    return target
  }

  /**
   * Writes the flow's wire name so that decode can rebuild the flow through fromWire.
   */
  fun bundle(target: RetainedAddTarget): Bundle = Bundle().apply {
    putString(FLOW_ARGUMENT, target.flow.wireName)
    putString(HANDLE_ARGUMENT, target.handle)
  }

  fun savedState(target: RetainedAddTarget): SavedStateHandle = SavedStateHandle(
    mapOf(
      FLOW_ARGUMENT to target.flow.wireName,
      HANDLE_ARGUMENT to target.handle,
    ),
  )

  /**
   * The flow is checked before the handle, so when both are missing the workflow message is the
   * one raised.
   */
  private fun decode(flow: String?, handle: String?): RetainedAddTarget =
    RetainedAddTarget(
      requireNotNull(flow) { "Missing retained Add workflow" }
        .let(RetainedAddFlow.Companion::fromWire),
      requireNotNull(handle) { "Missing retained Add handle" },
    )
}
