/*
 * Creates a new Compose mutable state, starting at false, on each invocation.
 */
package com.norsarix.app.ui.setups

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ExpandedStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
