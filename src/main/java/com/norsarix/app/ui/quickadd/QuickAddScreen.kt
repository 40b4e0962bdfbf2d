/*
 * Shows the quick-add screen by passing the view model's workflow, a fixed title and launch key to
 * AiAddScreen.
 */
package com.norsarix.app.ui.quickadd

import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import com.norsarix.app.ai.AiAddScreen

@Composable
fun QuickAddScreen(
    onDone: () -> Unit,
    viewModel: QuickAddViewModel = hiltViewModel()
) {
    // onDone is forwarded unchanged, so leaving the screen is up to the caller.
    AiAddScreen(
        title = "Quick Add with AI",
        launchKey = "quickAdd",
        workflow = viewModel.workflow,
        onDone = onDone
    )
}
