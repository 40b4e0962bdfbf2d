/*
 * Renders a back-arrow icon button that runs the supplied callback, reading the busy flag from the
 * passed State inside the composable so the button's enabled state follows each change, with a
 * test tag for locating it in UI tests.
 */
package com.norsarix.app.ui.identity

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.norsarix.app.R

// Back action shown in the identity settings header.
@Composable
internal fun IdentityBackButton(back: () -> Unit, state: State<IdentitySettingsState>) {
    // Disabled while an operation is in progress.
    IconButton(onClick = back,
        enabled = !state.value.busy,
        modifier = Modifier.testTag("identity.back")) {
        // The auto-mirrored arrow flips direction in right-to-left layouts, and the string
        // resource is the content description read by accessibility services.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back))
    }
}
