/*
 * Composes the card for one bound identity: a padded column with 8 dp gaps that shows the
 * identity's details and, when the screen is not editing, authenticating or pending renewal, an
 * outlined unlink button. The column's layout node is built inline, with the measure policy,
 * composition locals, key hash and modifier set on a new or reused node before its children are
 * emitted. The click lambda is remembered against the view model, profile and identity. A click
 * passes the profile's person id and the identity to the view model's openUnlink.
 */
package com.norsarix.app.ui.identity

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norsarix.identity.BoundIdentity
import com.norsarix.identity.PersonProfile

/**
 * Column content for one bound identity. It reads state.value during composition, so state
 * changes recompose the row.
 */
internal class UnlinkIdentityRow(
    private val identity: BoundIdentity,
    private val profile: PersonProfile,
    private val activity: Activity?,
    private val index: Int,
    private val viewModel: IdentitySettingsViewModel,
    private val state: State<IdentitySettingsState>,
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C150@12531L860:IdentitySettingsScreen.kt#ssbd21")
        // The change bits are masked with 0x11 and compared with 16. For example, changed = 16
        // gives 16 and skips when the composer allows it, so the previous output is kept. Changed
        // = 17 gives 17 and recomposes.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1036629816,
                    changed,
                    -1,
                    "com.norsarix.app.ui.identity.IdentitySettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (IdentitySettingsScreen.kt:150)"
                )
            }
            val modifier = Modifier.padding(16.dp)
            val verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(8.dp)
            // Packed change flags for the column call. 54 shr 3 is 6; 6 and 0xe is 6, and 6 and
            // 0x70 is 0, so the measure policy receives 6.
            val columnChanged = 54
            sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
            val alignment: Alignment.Horizontal = Alignment.Start
            val measurePolicy = columnMeasurePolicy(
                verticalArrangement,
                alignment,
                composer,
                columnChanged shr 3 and 0xe or (columnChanged shr 3 and 0x70)
            )
            sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            val currentCompositeKeyHash = composer.compoundKeyHash
            val currentCompositionLocalMap = composer.currentCompositionLocalMap
            val materializedModifier = composer.materializeModifier(modifier)
            val factory = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            composer.startReusableNode()
            // On first composition a new UI node is created. On later passes the existing node is
            // reused, and the setters below update it in place.
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            updater.set(currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The last applied key hash is cached in the slot table. The node is updated only when
            // it is new or the hash differs, which avoids repeating the write on every
            // recomposition.
            if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash) {
                composer.updateRememberedValue(currentCompositeKeyHash)
                composer.apply(currentCompositeKeyHash, setCompositeKeyHash)
            }
            updater.set(materializedModifier, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
            sourceInformationMarkerStart(composer, -490229460, "C151@12647L49:IdentitySettingsScreen.kt#ssbd21")
            // The identity's details are drawn on every pass, ahead of the conditional unlink
            // controls.
            IdentityInformation(
                this.identity,
                this.profile.identities,
                composer,
                0
            )
            // A replace group wraps the conditional block, so the composer can add or drop the
            // button and the message cleanly when the condition flips.
            composer.startReplaceGroup(676925349)
            sourceInformation(composer, "154@12994L53,154@12969L262,156@13284L43")
            if (!this.state.value.editing &&
                !this.state.value.canAuthenticate &&
                !this.state.value.pendingRenewal
            ) {
                // Another identity must still be able to authenticate after unlinking this one.
                val hasIdentityToAuthenticateWith = this.profile.identities
                    .any { it != this.identity && authenticationMethod(it) != null }
                // The button is disabled while busy, without an activity, or when no other
                // identity can authenticate. For example, if this identity is the only one with a
                // non-null authentication method, the button is disabled and the warning below
                // appears.
                val enabled = !this.state.value.busy && this.activity != null && hasIdentityToAuthenticateWith
                // The tag embeds the row index; index 2 gives "identity.unlink.open.2".
                val testTag = Modifier.testTag("identity.unlink.open.${this.index}")
                composer.startReplaceGroup(676933250)
                sourceInformation(composer, "CC(remember):IdentitySettingsScreen.kt#9igjgp")
                // The non-short-circuit or runs all three changedInstance checks on each pass, so
                // every key is recorded. A new lambda is built when any key changed or when
                // nothing has been remembered yet.
                val invalid =
                    composer.changedInstance(this.viewModel) or composer.changedInstance(
                        this.profile
                    ) or
                            composer.changedInstance(this.identity)
                val remembered = composer.rememberedValue()
                val value: Any?
                if (invalid || remembered === Composer.Empty) {
                    value = {
                        openUnlink(this.viewModel, this.profile, this.identity)
                    }
                    composer.updateRememberedValue(value)
                } else {
                    value = remembered
                }
                @Suppress("UNCHECKED_CAST")
                val onClick = value as () -> Unit
                composer.endReplaceGroup()
                OutlinedButton(
                    onClick,
                    testTag,
                    enabled,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    `ComposableSingletons$IdentitySettingsScreenKt`.`lambda-25`,
                    composer,
                    805306368,
                    504
                )
                // The warning tells the user why the button is disabled when this identity is the
                // last one able to authenticate.
                if (!hasIdentityToAuthenticateWith) {
                    Text(
                        "Keep at least one sign-in identity.",
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        6,
                        0,
                        131070
                    )
                }
            }
            // Groups, markers and the node are closed in the reverse order of their starts. A
            // mismatched order would break the composer's group structure.
            composer.endReplaceGroup()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    companion object {
        /**
         * Only the person's id is taken from the profile; the identity object itself goes to the
         * view model.
         */
        private fun openUnlink(viewModel: IdentitySettingsViewModel, profile: PersonProfile, identity: BoundIdentity) {
            viewModel.openUnlink(profile.person.id, identity)
        }
    }
}
