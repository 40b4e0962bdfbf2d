/*
 * Renders the settings screen for the signed-in Person from the single state stream of
 * `IdentitySettingsViewModel`, and turns every button into a call back into that view model. The
 * state selects one flow at a time: a sign-out review, removing an identity, adding one, a
 * revocation step, or signing in. The profile, sign-out, deletion and refresh controls appear only
 * when their conditions allow. Back navigation first cancels the innermost open flow and leaves
 * the screen only when nothing is open. Deletion is handled by swapping the whole screen for
 * `PersonDeletionScreen`, keyed by a saveable Person id. Actions that need an `Activity` are
 * disabled when none hosts the composition.
 */
package com.norsarix.app.ui.identity

import android.app.Activity
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.norsarix.app.session.session
import com.norsarix.identity.BoundIdentity
import com.norsarix.identity.SignInMethod

/**
 * Settings for the signed-in Person: display name, linked sign-in identities, requiring sign-in
 * elsewhere, signing out and deleting the Person.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun IdentitySettingsScreen(
  viewModel: IdentitySettingsViewModel = hiltViewModel(),
  deletionViewModel: PersonDeletionViewModel? = null,
  onBack: () -> Unit,
) {
  // Each new state emitted by the view model causes recomposition, so every section below reads
  // one consistent snapshot.
  val state by viewModel.state.collectAsState()
  // Walk the context wrappers up to the hosting Activity, if any.
  val activity =
    generateSequence(LocalContext.current) { (it as? ContextWrapper)?.baseContext }
      .filterIsInstance<Activity>()
      .firstOrNull()
  // Keyed on the view model, so `opened` runs once when the screen enters composition, not on
  // every recomposition. It is placed before the deletion early return, so it stays composed while
  // deletion is shown and does not run again on the way back.
  LaunchedEffect(viewModel) { viewModel.opened() }
  // `rememberSaveable` keeps the Person being deleted across configuration changes, so the
  // deletion screen survives a rotation.
  var deletingPersonId by rememberSaveable { mutableStateOf<String?>(null) }
  // While an id is set, the deletion screen replaces all settings content. The `BackHandler` below
  // is not composed during that time.
  deletingPersonId?.let { personId ->
    PersonDeletionScreen(
      personId = personId,
      model = deletionViewModel ?: hiltViewModel(),
      onCancel = { deletingPersonId = null; viewModel.opened() },
    )
    // `onCancel` calls `opened` explicitly because the `LaunchedEffect` above never left
    // composition and will not re-run when deletion is dismissed.
    return
  }
  // Copied into local vals because `state` is a delegated property, and Kotlin cannot smart-cast
  // it to non-null inside the checks and lambdas below.
  val review = state.signOut
  val keepingIdentity = state.unlinking
  // Does nothing while busy. Otherwise the `when` cancels the first open flow in a fixed order:
  // sign-out, unlink, link, revocation confirmation, then name editing. For example, with both
  // `linking` and `editing` true, a back press only cancels linking, and a second press cancels
  // editing. Only when nothing is open does it call `onBack`.
  val backAction = {
    if (!state.busy) {
      // Reports the back press to `session.action`, together with whether the name was being
      // edited.
      session.action("identitySettings.back", "editingName" to state.editing)
      when {
        // `checkNotNull` re-reads `state.signOut`, because the delegated property cannot be
        // smart-cast after the null check.
        state.signOut != null -> viewModel.cancelSignOut(checkNotNull(state.signOut))
        keepingIdentity != null -> viewModel.cancelUnlink(keepingIdentity)
        state.linking -> viewModel.cancelLink()
        state.revocation == RevocationStep.Confirm -> viewModel.cancelRevocation()
        state.editing -> viewModel.cancelName()
        else -> onBack()
      }
    }
  }
  // The system back gesture uses the same `backAction` as the toolbar arrow, so both follow the
  // same cancel order and busy guard.
  BackHandler(onBack = backAction)
  // While the name is being edited with the keyboard open, the app bar moves into the scrolling
  // column instead of the Scaffold. That lets it scroll away and frees vertical space.
  val scrollHeading = state.editing && WindowInsets.isImeVisible
  val identityHeader: @Composable () -> Unit = {
    TopAppBar(
      title = { Text("Person settings") },
      navigationIcon = {
        IconButton(onClick = backAction, enabled = !state.busy) {
          Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
      },
      windowInsets = if (scrollHeading) WindowInsets(0, 0, 0, 0) else TopAppBarDefaults.windowInsets,
    )
  }
  // The content receives safe-drawing insets. The Box consumes them before `imePadding`, so the
  // keyboard adds only the part of its height not already covered by the bottom inset.
  Scaffold(
    topBar = { if (!scrollHeading) identityHeader() },
    contentWindowInsets = WindowInsets.safeDrawing,
  ) { padding ->
    Box(
      modifier =
        Modifier
          .fillMaxSize()
          .padding(padding)
          .consumeWindowInsets(padding)
          .imePadding(),
      contentAlignment = Alignment.TopCenter,
    ) {
      // The width is capped at 600dp and centred by the Box. Scrolling is applied before padding,
      // so the 24dp margin scrolls with the content.
      Column(
        modifier =
          Modifier
            .widthIn(max = 600.dp)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
      ) {
        if (scrollHeading) identityHeader()
        if (state.busy) {
          LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        state.error?.let {
          Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("identity.error"))
        }
        state.notice?.let {
          Text(it, modifier = Modifier.testTag("identity.notice"))
        }
        // A sign-out review takes over the whole column. `return@Column` skips every later
        // section, including the profile and refresh controls.
        if (review != null) {
          SignOutContent(
            review = review,
            confirmLoss = state.confirmSignOutLoss,
            busy = state.busy,
            onContinue = { viewModel.continueSignOut(review) },
            onCancel = { viewModel.cancelSignOut(review) },
          )
          return@Column
        }

        // Removing an identity requires verifying one that stays. This section offers only sign-in
        // methods still available after removal.
        val unlinking = state.unlinking
        if (unlinking != null) {
          val removing = unlinking.identity
          Text("Remove a sign-in identity?", style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
          val identities = state.profile?.identities.orEmpty()
          IdentityInformation(removing, identities)
          Text(
            "Verify another listed sign-in that you'll keep. Your Person and Inventories stay the same.",
          )
          // Candidates are the other identities' methods, with unknown (null) methods dropped and
          // duplicates removed. For example, with identities [Google A, EmailOtp B, Google C] and
          // A being removed, the choices are EmailOtp and Google, so no password button appears.
          // If no other identity has a known method, only Cancel is shown.
          val choices =
            identities.filter { it != removing }.mapNotNull { it.authenticationMethod() }.distinct()
          // Each "Keep" button is disabled when no `Activity` was found, because `unlinkIdentity`
          // is only called with a non-null `activity`.
          if (SignInMethod.Google in choices) {
            Button(
              onClick = { activity?.let { viewModel.unlinkIdentity(unlinking, SignInMethod.Google, it) } },
              enabled = !state.busy && activity != null,
              modifier = Modifier.testTag("identity.unlink.google"),
            ) { Text("Keep Google") }
          }
          if (SignInMethod.EmailOtp in choices) {
            OutlinedButton(
              onClick = { activity?.let { viewModel.unlinkIdentity(unlinking, SignInMethod.EmailOtp, it) } },
              enabled = !state.busy && activity != null,
              modifier = Modifier.testTag("identity.unlink.email"),
            ) { Text("Keep email code") }
          }
          if (SignInMethod.EmailPassword in choices) {
            OutlinedButton(
              onClick = { activity?.let { viewModel.unlinkIdentity(unlinking, SignInMethod.EmailPassword, it) } },
              enabled = !state.busy && activity != null,
              modifier = Modifier.testTag("identity.unlink.password"),
            ) { Text("Keep email and password") }
          }
          TextButton(
            onClick = { viewModel.cancelUnlink(unlinking) },
            enabled = !state.busy,
            modifier = Modifier.testTag("identity.unlink.cancel"),
          ) { Text("Cancel") }
        }

        // Linking always offers all three methods, whatever identities already exist.
        if (state.linking) {
          Text("Add a sign-in identity", style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
          Text("Verify your current sign-in, then the identity you want to add.")
          Button(
            onClick = { activity?.let { viewModel.linkIdentity(SignInMethod.Google, it) } },
            enabled = !state.busy && activity != null,
            modifier = Modifier.testTag("identity.link.google"),
          ) { Text("Add Google") }
          OutlinedButton(
            onClick = { activity?.let { viewModel.linkIdentity(SignInMethod.EmailOtp, it) } },
            enabled = !state.busy && activity != null,
            modifier = Modifier.testTag("identity.link.email"),
          ) { Text("Add email code") }
          OutlinedButton(
            onClick = { activity?.let { viewModel.linkIdentity(SignInMethod.EmailPassword, it) } },
            enabled = !state.busy && activity != null,
            modifier = Modifier.testTag("identity.link.password"),
          ) { Text("Add email and password") }
          TextButton(
            onClick = viewModel::cancelLink,
            enabled = !state.busy,
            modifier = Modifier.testTag("identity.link.cancel"),
          ) { Text("Cancel") }
        }

        // The revocation flow is split over `RevocationStep`. `Confirm` asks for consent,
        // `Pending` offers a resume, `Authenticate` asks which method to verify with, and `None`
        // leaves the profile visible.
        if (state.revocation == RevocationStep.Confirm) {
          Text("Require sign-in elsewhere", style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
          Text("First, verify this sign-in. Then sign in again on this device.")
          Text("Other devices can use their current cloud access for up to 24 hours. Local work stays on every device.")
          Button(
            onClick = { activity?.let(viewModel::confirmRevocation) },
            enabled = !state.busy && activity != null,
            modifier = Modifier.testTag("identity.revoke.confirm"),
          ) { Text("Sign in again to verify") }
          TextButton(
            onClick = viewModel::cancelRevocation,
            enabled = !state.busy,
            modifier = Modifier.testTag("identity.revoke.cancel"),
          ) { Text("Cancel") }
        }
        // `resumeRevocation` takes no `Activity`, so this button stays enabled without one.
        if (state.revocation == RevocationStep.Pending) {
          OutlinedButton(
            onClick = viewModel::resumeRevocation,
            enabled = !state.busy,
            modifier = Modifier.testTag("identity.revoke.resume"),
          ) { Text("Resume sign-in elsewhere") }
        }
        if (state.revocation == RevocationStep.Authenticate) {
          Text("Verify your sign-in to finish requiring sign-in elsewhere. You'll sign in again on this device after it completes.")
          Button(
            onClick = { activity?.let { viewModel.authenticateRevocation(SignInMethod.Google, it) } },
            enabled = !state.busy && activity != null,
            modifier = Modifier.testTag("identity.revoke.google"),
          ) { Text("Continue with Google") }
          OutlinedButton(
            onClick = { activity?.let { viewModel.authenticateRevocation(SignInMethod.EmailOtp, it) } },
            enabled = !state.busy && activity != null,
            modifier = Modifier.testTag("identity.revoke.email"),
          ) { Text("Verify with email code") }
          OutlinedButton(
            onClick = { activity?.let { viewModel.authenticateRevocation(SignInMethod.EmailPassword, it) } },
            enabled = !state.busy && activity != null,
            modifier = Modifier.testTag("identity.revoke.password"),
          ) { Text("Verify with email and password") }
        }

        // The sign-in buttons are independent of the profile block, so they can appear alongside
        // it.
        if (state.canAuthenticate) {
          Button(
            onClick = { activity?.let { viewModel.authenticate(SignInMethod.Google, it) } },
            enabled = !state.busy && activity != null,
            modifier = Modifier.testTag("identity.signIn.google"),
          ) { Text("Sign in with Google") }
          OutlinedButton(
            onClick = { activity?.let { viewModel.authenticate(SignInMethod.EmailOtp, it) } },
            enabled = !state.busy && activity != null,
            modifier = Modifier.testTag("identity.signIn.email"),
          ) { Text("Sign in with email code") }
          OutlinedButton(
            onClick = { activity?.let { viewModel.authenticate(SignInMethod.EmailPassword, it) } },
            enabled = !state.busy && activity != null,
            modifier = Modifier.testTag("identity.signIn.password"),
          ) { Text("Sign in with email and password") }
        }
        // Shown only while a renewal is pending. `cancelAuthentication` abandons it.
        if (state.pendingRenewal) {
          TextButton(
            onClick = viewModel::cancelAuthentication,
            enabled = !state.busy,
            modifier = Modifier.testTag("identity.signIn.cancel"),
          ) { Text("Cancel and keep missing cache") }
        }

        if (state.localOnly) {
          Text("This Person uses Inventor on this device only. Connect an Inventory to sign in.")
        }
        // The profile is hidden during any revocation step, linking or unlinking, so those flows
        // are not mixed with name editing or per-identity removal.
        val profile =
          state.profile.takeIf {
            state.revocation == RevocationStep.None &&
              !state.linking &&
              state.unlinking == null
          }
        if (profile != null) {
          Text("Inventor display name", style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
          Text("This name is separate from Owners in your Inventories.")
          if (state.editing) {
            OutlinedTextField(
              value = state.draftName,
              onValueChange = viewModel::setName,
              enabled = !state.busy,
              label = { Text("Display name") },
              singleLine = true,
              modifier = Modifier.fillMaxWidth().testTag("identity.name.input"),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
              // Save is disabled for a blank draft, such as empty or whitespace-only input.
              Button(
                onClick = viewModel::saveName,
                enabled = !state.busy && state.draftName.isNotBlank(),
                modifier = Modifier.testTag("identity.name.save"),
              ) { Text("Save") }
              TextButton(
                onClick = viewModel::cancelName,
                enabled = !state.busy,
                modifier = Modifier.testTag("identity.name.cancel"),
              ) { Text("Cancel") }
            }
          } else {
            // A blank stored name is shown as "Not set" rather than as an empty line.
            Text(
              profile.person.displayName.ifBlank { "Not set" },
              modifier = Modifier.testTag("identity.name.value"),
            )
            OutlinedButton(
              onClick = viewModel::editName,
              enabled = !state.busy,
              modifier = Modifier.testTag("identity.name.edit"),
            ) { Text("Edit display name") }
          }

          HorizontalDivider()
          Text("Sign-in identities", style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
          // Test tags use the list position, so a given tag points at a different identity if the
          // list order changes.
          profile.identities.forEachIndexed { index, identity ->
            Card(Modifier.fillMaxWidth()) {
              Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
              ) {
                // The full list is passed so `IdentityInformation` can tell apart identities that
                // would otherwise look identical.
                IdentityInformation(identity, profile.identities)
                OutlinedButton(
                  onClick = { viewModel.openUnlink(profile.person.id, identity) },
                  enabled = !state.busy,
                  modifier = Modifier.testTag("identity.${index}.remove"),
                ) { Text("Remove sign-in") }
              }
            }
          }
          // The entry points for link and revocation are hidden while editing, signing in or
          // renewing. This keeps the flows exclusive, and both need an `Activity`.
          if (!state.editing && !state.canAuthenticate && !state.pendingRenewal) {
            OutlinedButton(
              onClick = viewModel::openLink,
              enabled = !state.busy && activity != null,
              modifier = Modifier.testTag("identity.link.open"),
            ) { Text("Add a sign-in identity") }
            OutlinedButton(
              onClick = viewModel::openRevocation,
              enabled = !state.busy && activity != null,
              modifier = Modifier.testTag("identity.revoke.open"),
            ) { Text("Require sign-in elsewhere") }
          }
        }
        // Sign-out is offered only when the view model supports it, a Person is known, and no name
        // edit, link or unlink is in progress.
        if (
          viewModel.supportsSignOut &&
            state.personId != null &&
            !state.editing &&
            !state.linking &&
            state.unlinking == null
        ) {
          OutlinedButton(
            onClick = viewModel::openSignOut,
            enabled = !state.busy,
            modifier = Modifier.testTag("identity.signOut.open"),
          ) { Text("Sign out of this Client") }
        }
        val visiblePersonId = state.personId
        // Deletion also requires that the loaded profile belongs to the Person shown, and that no
        // flow is open. Capturing `visiblePersonId` lets the click lambda store a non-null id.
        if (
          viewModel.supportsDeletion &&
            visiblePersonId != null &&
            state.profile?.person?.id == visiblePersonId &&
            !state.editing &&
            !state.linking &&
            state.unlinking == null &&
            state.revocation == RevocationStep.None &&
            !state.canAuthenticate &&
            !state.pendingRenewal
        ) {
          OutlinedButton(
            onClick = { deletingPersonId = visiblePersonId },
            enabled = !state.busy,
            modifier = Modifier.testTag("identity.deletion.open"),
          ) { Text("Permanently delete this Person") }
        }
        // Refresh is hidden for device-only Persons and while editing or during any revocation
        // step.
        if (!state.localOnly && !state.editing && state.revocation == RevocationStep.None) {
          OutlinedButton(
            onClick = viewModel::refresh,
            enabled = !state.busy,
            modifier = Modifier.testTag("identity.refresh"),
          ) { Text("Refresh") }
        }
      }
    }
  }
}

/**
 * Draws the two sign-out phases from `confirmLoss`. The first phase lists the cloud copies to be
 * removed. The second warns that unsynchronized work will be lost. Both phases route to the same
 * continue and cancel callbacks.
 */
@Composable
private fun SignOutContent(
  review: SignOutReview,
  confirmLoss: Boolean,
  busy: Boolean,
  onContinue: () -> Unit,
  onCancel: () -> Unit,
) {
  Text(
    if (confirmLoss) "Lose unsynchronized work?" else "Sign out of this Client?",
    style = MaterialTheme.typography.titleLarge,
    modifier = Modifier.semantics { heading() },
  )
  if (confirmLoss) {
    Text(
      "Some cloud work on this Client hasn't finished synchronizing. Signing out permanently removes those changes, unfinished edits and pending saves from this Client.",
    )
    Text("Cancel to keep this work and synchronize it before signing out.")
  } else {
    Text(
      "This Client will remove its sign-in credentials and cloud copies. Your Person and the data already in the cloud will remain available when you sign in again.",
    )
    // An inventory with no name yet is listed as a download in progress instead of being skipped.
    if (review.cloud.inventories.isNotEmpty()) {
      Text("Cloud copies and unfinished cloud Inventories on this Client:")
      review.cloud.inventories.forEach { inventory ->
        Text(inventory.name ?: "Inventory download in progress")
      }
    }
    if (review.cloud.hasCloudLibrary) {
      Text("The cached cloud preset library will also be removed.")
    }
  }
  Text("Device-only Inventories and local presets stay on this Client.")
  // The test tag changes with the phase, so tests can tell the first press from the loss
  // confirmation.
  Button(
    onClick = onContinue,
    enabled = !busy,
    modifier = Modifier.testTag(if (confirmLoss) "identity.signOut.confirmLoss" else "identity.signOut.continue"),
  ) {
    // The label follows the phase. Loss confirmation gives "Lose work and sign out",
    // unsynchronized work gives "Continue", and otherwise it is "Sign out".
    Text(
      when {
        confirmLoss -> "Lose work and sign out"
        review.cloud.hasUnsynchronizedWork -> "Continue"
        else -> "Sign out"
      },
    )
  }
  TextButton(
    onClick = onCancel,
    enabled = !busy,
    modifier = Modifier.testTag("identity.signOut.cancel"),
  ) { Text("Cancel") }
}

/**
 * Maps an identity's sign-in method to a display label. An identity whose method is null gets a
 * generic label.
 */
private fun BoundIdentity.providerLabel(): String =
  when (authenticationMethod()) {
    SignInMethod.Google -> "Google"
    SignInMethod.EmailOtp -> "Email code"
    SignInMethod.EmailPassword -> "Email and password"
    null -> "Sign-in identity"
  }

/**
 * Shows an identity's label, its verified email and a marker for the current sign-in. When
 * identities look alike, it adds the subject, and the issuer if needed, to tell them apart.
 */
@Composable
private fun IdentityInformation(
  identity: BoundIdentity,
  identities: List<BoundIdentity>,
) {
  Text(identity.providerLabel(), style = MaterialTheme.typography.titleMedium)
  Text(identity.verifiedEmail ?: "No verified email recorded")
  if (identity.current) Text("This sign-in", style = MaterialTheme.typography.labelLarge)
  // The count includes the identity itself, so a value above 1 means another identity has the same
  // label and email. Two null emails compare equal. For example, two Google identities with the
  // same email give a count of 2, so the subject is shown.
  val sharedChannel = identities.count { it.providerLabel() == identity.providerLabel() && it.verifiedEmail == identity.verifiedEmail } > 1
  if (sharedChannel) {
    Text("Sign-in reference: ${identity.subject}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface)
    // If the subject is also shared, the issuer is the remaining distinguishing field, so it is
    // shown too.
    if (identities.count { it.subject == identity.subject } > 1) {
      Text(identity.issuer, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface)
    }
  }
}
