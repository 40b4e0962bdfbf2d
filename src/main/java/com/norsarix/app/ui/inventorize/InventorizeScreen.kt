/*
 * Shows the inventorize flow by passing the view model's workflow to the shared AI add screen,
 * with a fixed title and context label.
 */
package com.norsarix.app.ui.inventorize

import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import com.norsarix.app.ai.AiAddScreen

@Composable
fun InventorizeScreen(
    onDone: () -> Unit,
    viewModel: InventorizeViewModel = hiltViewModel(),
) {
    AiAddScreen(
        title = "Inventorize with AI",
        contextLabel = "inventorize",
        workflow = viewModel.workflow,
        onDone = onDone,
    )
}
