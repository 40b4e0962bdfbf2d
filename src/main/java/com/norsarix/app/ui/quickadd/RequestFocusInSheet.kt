/*
 * Asks the given FocusRequester for focus, and because it is suspend it needs a coroutine caller.
 */
package com.norsarix.app.ui.quickadd

import androidx.compose.ui.focus.FocusRequester

private suspend fun requestFocusInSheet(focus: FocusRequester) {
    focus.requestFocus()
}
