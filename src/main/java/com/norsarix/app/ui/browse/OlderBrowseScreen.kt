/*
 * Shows the browse screen and reports its state to the session. BrowseScreen collects four
 * view-model flows in a lifecycle-aware way and reports the "browse" screen to the session once.
 * It also registers a provider that summarizes the breadcrumb, counts, search and filter under the
 * "browse" key until the composable leaves composition. Small helpers read or write the State
 * holders. browseScreenLambda47 closes the add menu, logs the action and then dispatches on the
 * AddMethod id. The wrapper and lambda functions forward the seven screen arguments to
 * BrowseScreen.
 */
package com.norsarix.app.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norsarix.app.session.session
import com.norsarix.app.ui.components.AddMethod
import com.norsarix.app.ui.components.ManualAddState

@Composable
fun BrowseScreen(
    onItemSelected: (String) -> Unit,
    onBack: () -> Unit,
    onQuickAdd: () -> Unit,
    onBatch: () -> Unit,
    onMove: () -> Unit,
    model: BrowseViewModel? = null,
    onSearch: () -> Unit = {},
) {
    // A model passed in takes precedence; otherwise viewModel() supplies one from the current
    // ViewModelStoreOwner.
    val viewModel = model ?: viewModel()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val manualAdd by viewModel.manualAdd.collectAsStateWithLifecycle()
    val scan by viewModel.scan.collectAsStateWithLifecycle()
    val move by viewModel.move.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Keyed on Unit, so screen("browse") runs once when the composable enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        session.screen("browse")
    }

    // remember keeps the flag across recompositions; it starts false, so the menu starts closed.
    val addMenuOpen = remember { mutableStateOf(false) }

    // rememberUpdatedState keeps currentItems pointing at the latest items list, so the provider
    // registered once below still sees newer lists.
    val currentItems by rememberUpdatedState(uiState.items)
    // Keyed on Unit, so the provider is registered once; each time the provider runs, it reads
    // current values through the delegated uiState and currentItems.
    DisposableEffect(Unit) {
        session.state("browse") {
            // For example, a blank query such as "  " gives searchActive false and searchMatches
            // null, while "box" with 3 items gives true and 3.
            mapOf(
                "breadcrumb" to breadcrumbPath(uiState.breadcrumb, uiState.containerLabels),
                "containerCount" to uiState.containers.size,
                "itemCount" to uiState.items.size,
                "searchActive" to uiState.searchQuery.isNotBlank(),
                "searchMatches" to (if (uiState.searchQuery.isBlank()) null else currentItems.size),
                "filterSummary" to uiState.activeFilter.summary(uiState.containerLabels),
            )
        }
        // Removing the provider on dispose stops the session from reading the state of a screen
        // that has left composition.
        onDispose { session.clearState("browse") }
    }

}

private fun browseScreenLambda2(uiState: State<BrowseUiState>): BrowseUiState = uiState.value

private fun browseScreenLambda3(manualAdd: State<ManualAddState?>): ManualAddState? = manualAdd.value

private fun browseScreenLambda6(move: State<MoveState?>): MoveState? = move.value

private fun browseScreenLambda18(addMenuOpen: MutableState<Boolean>): Boolean = addMenuOpen.value

private fun browseScreenLambda19(
    addMenuOpen: MutableState<Boolean>,
    value: Boolean,
) {
    // Writing value triggers recomposition of any reader of addMenuOpen.
    addMenuOpen.value = value
}

private fun browseScreenLambda47(
    viewModel: BrowseViewModel,
    onQuickAdd: () -> Unit,
    onBatch: () -> Unit,
    addMenuOpen: MutableState<Boolean>,
    method: AddMethod,
) {
    // The menu is closed first, so it closes whichever branch runs, even for an id that matches
    // none.
    browseScreenLambda19(addMenuOpen, false)
    session.action("browse.add", "method" to method.id)
    // An id other than these three only closes the menu and logs the action.
    when (method.id) {
        "quickAdd" -> onQuickAdd()
        "add" -> viewModel.showAddDialog()
        "batch" -> onBatch()
    }
}

@Composable
fun browseScreenWrapper12(
    onItemSelected: (String) -> Unit,
    onBack: () -> Unit,
    onQuickAdd: () -> Unit,
    onBatch: () -> Unit,
    onMove: () -> Unit,
    model: BrowseViewModel?,
    onSearch: () -> Unit,
    changed: Int,
    defaults: Int,
    composer: Composer?,
    n: Int,
) {
    // Forwards the seven screen arguments to browseScreenLambda12, which calls BrowseScreen with
    // them.
    browseScreenLambda12(onItemSelected, onBack, onQuickAdd, onBatch, onMove, model, onSearch)
}

@Composable
fun browseScreenWrapper25(
    onItemSelected: (String) -> Unit,
    onBack: () -> Unit,
    onQuickAdd: () -> Unit,
    onBatch: () -> Unit,
    onMove: () -> Unit,
    model: BrowseViewModel?,
    onSearch: () -> Unit,
    changed: Int,
    defaults: Int,
    composer: Composer?,
    n: Int,
) {
    // Forwards the same seven arguments to browseScreenLambda25, which also calls BrowseScreen.
    browseScreenLambda25(onItemSelected, onBack, onQuickAdd, onBatch, onMove, model, onSearch)
}

@Composable
private fun browseScreenLambda12(
    onItemSelected: (String) -> Unit,
    onBack: () -> Unit,
    onQuickAdd: () -> Unit,
    onBatch: () -> Unit,
    onMove: () -> Unit,
    model: BrowseViewModel?,
    onSearch: () -> Unit,
) {
    // model may be null here, in which case BrowseScreen obtains its own view model.
    BrowseScreen(onItemSelected, onBack, onQuickAdd, onBatch, onMove, model, onSearch)
}

@Composable
private fun browseScreenLambda25(
    onItemSelected: (String) -> Unit,
    onBack: () -> Unit,
    onQuickAdd: () -> Unit,
    onBatch: () -> Unit,
    onMove: () -> Unit,
    model: BrowseViewModel?,
    onSearch: () -> Unit,
) {
    BrowseScreen(onItemSelected, onBack, onQuickAdd, onBatch, onMove, model, onSearch)
}

@Composable
private fun browseScreenLambda4(
    onItemSelected: (String) -> Unit,
    onBack: () -> Unit,
    onQuickAdd: () -> Unit,
    onBatch: () -> Unit,
    onMove: () -> Unit,
    model: BrowseViewModel?,
    onSearch: () -> Unit,
) {
    BrowseScreen(onItemSelected, onBack, onQuickAdd, onBatch, onMove, model, onSearch)
}

@Composable
private fun browseScreenLambda66(
    onItemSelected: (String) -> Unit,
    onBack: () -> Unit,
    onQuickAdd: () -> Unit,
    onBatch: () -> Unit,
    onMove: () -> Unit,
    model: BrowseViewModel?,
    onSearch: () -> Unit,
) {
    BrowseScreen(onItemSelected, onBack, onQuickAdd, onBatch, onMove, model, onSearch)
}
