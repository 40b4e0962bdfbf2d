/*
 * Renders the entry flow for signing in. While loading or erasing it shows only a spinner, or a
 * Retry button once an error is set. Otherwise it shows a hero panel beside or above a card whose
 * contents animate between steps, and on the LocalWarning step it adds a confirmation dialog. All
 * state arrives as FirstScreenState and every action goes to FirstScreenViewModel; the composables
 * keep only focus and scroll state. A 600dp width threshold picks a side-by-side or a stacked
 * layout, and sign-in calls get their Activity through Context.activity().
 */
package com.norsarix.app.ui.identity

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norsarix.identity.SignInMethod

/**
 * Stateless over its inputs: the same state always draws the same screen, and each button or
 * dismiss calls straight into the view model without local bookkeeping.
 */
@Composable
fun FirstScreen(viewModel: FirstScreenViewModel, state: FirstScreenState) {
    // Read during composition because CompositionLocals cannot be read inside click lambdas. The
    // Activity is resolved only when a sign-in button is tapped, so a context without an Activity
    // throws at that tap, not here.
    val context = LocalContext.current
    // remember keeps one FocusRequester across recompositions. The same instance is attached to
    // the email field and also passed to FirstScreenBody.
    val emailFocus = remember { FocusRequester() }
    // Keyed on step, so focus is requested each time the step becomes Email, not on every
    // recomposition caused by typing.
    LaunchedEffect(state.step) { if (state.step == FirstScreenStep.Email) emailFocus.requestFocus() }
    // The system back gesture is intercepted only while busy or on the Email and LocalWarning
    // steps. On Welcome, back falls through to the default handling.
    BackHandler(enabled = state.busy || state.step == FirstScreenStep.Email || state.step == FirstScreenStep.LocalWarning) { viewModel.back() }

    // Loading and Erasing replace the whole screen. A null error shows the spinner; any error
    // message swaps it for Retry, and the message itself is not shown here.
    if (state.step == FirstScreenStep.Loading || state.step == FirstScreenStep.Erasing) {
        Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.Center) {
            if (state.error == null) CircularProgressIndicator()
            else Button(onClick = viewModel::retry) { Text("Retry") }
        }
        // Returning here also skips the LocalWarning dialog at the end, which is harmless because
        // the step cannot be LocalWarning on this path.
        return
    }

    Surface(Modifier.fillMaxSize().testTag("first.screen"), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        BoxWithConstraints(Modifier.safeDrawingPadding().imePadding(), contentAlignment = Alignment.BottomCenter) {
            // Example: a 411dp-wide phone gives wide = false and the stacked layout, while an
            // 800dp tablet gives the split row.
            val wide = maxWidth >= 600.dp
            // forSplit chooses padding and alignment: 40dp padding and start alignment in the
            // split row, centered otherwise. Sizes still follow wide, and only the wide row passes
            // true.
            val hero: @Composable (Boolean) -> Unit = { forSplit ->
                Column(Modifier.fillMaxWidth().let { if (forSplit) it.padding(40.dp) else it }.padding(top = if (wide) 48.dp else 24.dp), horizontalAlignment = if (forSplit) Alignment.Start else Alignment.CenterHorizontally) {
                    // Width is 164dp when wide, 112dp otherwise. aspectRatio(1f) makes the height
                    // match so the CircleShape stays round.
                    ElevatedCard(Modifier.width(if (wide) 164.dp else 112.dp).aspectRatio(1f), shape = CircleShape, colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("📦", style = if (wide) MaterialTheme.typography.displayMedium else MaterialTheme.typography.headlineMedium) }
                    }
                    Spacer(Modifier.height(20.dp))
                    Text("Stask", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineMedium)
                    Spacer(Modifier.height(10.dp))
                    Text("Monitor what is used. Find it when needed.", textAlign = if (forSplit) TextAlign.Start else TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(24.dp))
                    ExampleInventory()
                }
            }
            // One content lambda serves both layouts, so the card is identical in each. In the
            // transition, forward compares FirstScreenStep ordinals. Moving to an equal or higher
            // ordinal slides the new step in from a third of its width on the right while the old
            // one leaves to the left; a lower ordinal reverses both directions.
            val content: @Composable () -> Unit = {
                AnimatedContent(state.step, transitionSpec = {
                    val forward = targetState.ordinal >= initialState.ordinal
                    slideInHorizontally { if (forward) it / 3 else -it / 3 } + fadeIn() togetherWith
                        slideOutHorizontally { if (forward) -it / 3 else it / 3 } + fadeOut()
                }, label = "auth step") { step ->
                    Column(
                        Modifier.fillMaxWidth().padding(24.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // LocalWarning gets no card title because its title is carried by the
                        // dialog drawn at the end of FirstScreen.
                        if (step != FirstScreenStep.LocalWarning) Text(step.getTitle(), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                        // Caps the step body at 280dp; anything taller relies on the surrounding
                        // Column's vertical scroll.
                        Box(Modifier.heightIn(max = 280.dp)) {
                            when (step) {
                                // The card stays empty here while the dialog covers it.
                                FirstScreenStep.LocalWarning -> Unit
                                FirstScreenStep.Email -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                    // The field locks while busy. isError reflects only
                                    // fieldError, the validation message; state.error, the send
                                    // failure, is shown separately below it.
                                    OutlinedTextField(state.email, viewModel::setEmail, Modifier.fillMaxWidth().focusRequester(emailFocus).testTag("first.email.input"), enabled = !state.busy, singleLine = true, label = { Text("Email address") }, isError = state.fieldError != null)
                                    state.fieldError?.let { Text(it, Modifier.testTag("first.email.error"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
                                    state.error?.let { Text(it, Modifier.testTag("first.email.send-error"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        OutlinedButton(viewModel::back, Modifier.testTag("first.email.back"), enabled = !state.busy) { Text("Back") }
                                        Spacer(Modifier.width(8.dp))
                                        // weight(1f) gives Send code all row width left after Back
                                        // and the 8dp spacer. The click sends EmailOtp with the
                                        // Activity resolved at tap time.
                                        Button({ viewModel.authenticate(SignInMethod.EmailOtp, context.activity()) }, Modifier.weight(1f).testTag("first.send-code"), enabled = !state.busy) {
                                            // The 18dp spinner replaces the label while busy, and
                                            // the button is disabled in the same state, so repeat
                                            // taps do nothing.
                                            if (state.busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Send code")
                                        }
                                    }
                                }
                                else -> FirstScreenBody(state, viewModel, context, emailFocus)
                            }
                        }
                    }
                }
            }
            // The row is capped at 1040dp and split by weight 0.9 to 1. At the full 1040dp that
            // gives the hero about 493dp and the card about 547dp, with the card's 32dp end
            // padding inside its share.
            if (wide) Row(Modifier.widthIn(max = 1040.dp).fillMaxWidth()) { Box(Modifier.weight(.9f), contentAlignment = Alignment.CenterStart) { hero(true) }; Surface(shape = MaterialTheme.shapes.extraLarge, modifier = Modifier.weight(1f).padding(end = 32.dp), content = content) }
            // The narrow layout stacks the hero above the card; the card is measured first and the
            // hero scrolls in the height left over.
            else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // fill = false lets the hero take less than the leftover height when it fits, so
                // the pair stays bottom-aligned instead of stretching the hero.
                Box(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) { hero(false) }
                // The card caps at 520dp so it does not stretch across wide-but-short windows that
                // still fall under 600dp.
                Surface(
                    Modifier.widthIn(max = 520.dp).fillMaxWidth(), shape = MaterialTheme.shapes.extraLarge,
                    color = MaterialTheme.colorScheme.surface, content = content
                )
            }
        }
    }

    // Drawn after the Surface so it sits above it. Outside taps, Cancel and the back gesture all
    // call back, and only Continue calls confirmLocal.
    if (state.step == FirstScreenStep.LocalWarning) {
        AlertDialog(
            onDismissRequest = viewModel::back,
            confirmButton = {
                TextButton(viewModel::confirmLocal, Modifier.testTag("first.local.confirm"), enabled = !state.busy) { Text("Continue") }
            },
            dismissButton = {
                TextButton(viewModel::back, Modifier.testTag("first.local.cancel"), enabled = !state.busy) { Text("Cancel") }
            },
            title = { Text("Local data") },
            text = { Text("Data stored on this device will be affected.") }
        )
    }
}

/**
 * All three buttons share one enable rule: not busy and canAuthenticate. Google and password
 * sign-in call authenticate directly. The email button calls email instead, and the one-time code
 * is requested later from the Email step's Send code button.
 */
@Composable
internal fun SignInActions(viewModel: FirstScreenViewModel, state: FirstScreenState) {
    // Captured in composition for the same reason as in FirstScreen; activity() runs only inside
    // the click lambdas.
    val context = LocalContext.current
    Button(
        onClick = { viewModel.authenticate(SignInMethod.Google, context.activity()) },
        Modifier.fillMaxWidth().testTag("first.google"),
        enabled = !state.busy && state.canAuthenticate
    ) { Text("Continue with Google") }
    OutlinedButton(
        onClick = viewModel::email,
        Modifier.fillMaxWidth().testTag("first.email"),
        enabled = !state.busy && state.canAuthenticate
    ) { Text("Continue with Email") }
    OutlinedButton(
        onClick = { viewModel.authenticate(SignInMethod.EmailPassword, context.activity()) },
        Modifier.fillMaxWidth().testTag("first.password"),
        enabled = !state.busy && state.canAuthenticate
    ) { Text("Continue with Email and Password") }
}

/**
 * A fixed preview list shown under the hero. It takes no parameters and reads no state, so it
 * never changes with the sign-in flow.
 */
@Composable
private fun ExampleInventory() {
    Column(
        Modifier.fillMaxWidth().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Example Inventory",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge
        )
        ElevatedCard(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp)
        ) {
            // index runs from 0 to 2, so the rows are labelled Item 1, Item 2 and Item 3.
            repeat(3) { index ->
                Row(
                    Modifier.fillMaxWidth().padding(18.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An empty 42dp circle stands as the row's icon. Clipping before background
                    // makes the fill round.
                    Box(
                        Modifier.size(42.dp).clip(CircleShape)
                            .background(MaterialTheme.colorScheme.secondaryContainer)
                    )
                    Spacer(Modifier.width(14.dp))
                    // weight(1f) gives the two text lines all width left after the circle and the
                    // 14dp spacer.
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Item ${index + 1}",
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleSmall
                        )
                        Text(
                            "Tracked and searchable",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}

// Unwraps context wrappers until the hosting Activity is reached.
internal tailrec fun Context.activity(): Activity = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> error("Sign-in requires an Activity")
}
