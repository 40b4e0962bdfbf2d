/*
 * Renders an editor for the Kinds in a SetupDraft. The user picks one Kind and can rename,
 * reorder, re-icon or remove it, set its filing and containment rules, and manage its standard
 * Details, including number units and choice options. Every change passes through the local `edit`
 * helper. That helper applies a pure transformation to the `setup` passed in and hands the whole
 * new draft to `onChange`. Only UI state, such as the selected Kind, pending text and the
 * containment mode, is kept here in `rememberSaveable`, so edits appear only once the caller
 * passes the updated draft back in.
 */
package com.norsarix.app.ui.setups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import com.norsarix.app.data.model.SetupDraft
import com.norsarix.app.data.model.moved
import com.norsarix.app.session.session
import com.norsarix.app.ui.components.typeIcon
import com.norsarix.app.ui.editor.DetailMenu
import com.norsarix.reconciliation.ChoiceId
import com.norsarix.reconciliation.ChoiceOption
import com.norsarix.reconciliation.Containment
import com.norsarix.reconciliation.DefinitionControl
import com.norsarix.reconciliation.DefinitionId
import com.norsarix.reconciliation.DetailDefinition
import com.norsarix.reconciliation.DetailValues
import com.norsarix.reconciliation.Kind
import com.norsarix.reconciliation.KindId
import com.norsarix.reconciliation.Quantity
import com.norsarix.storage.Store

val setupIconLabels = linkedMapOf(
    "" to "Default",
    "package" to "Package",
    "box" to "Box",
    "layout-grid" to "Grid",
    "building" to "Building",
    "door-open" to "Room",
    "lamp" to "Lamp",
    "plug" to "Plug",
    "wrench" to "Wrench",
    "settings" to "Machine",
)

private val setupControls = listOf(
    DefinitionControl.Text,
    DefinitionControl.Number(null),
    DefinitionControl.Date,
    DefinitionControl.Boolean,
    DefinitionControl.Choice(emptyList()),
)

/**
 * Number and Choice are matched by type, so their quantity or options never affect the label. The
 * other cases are compared by equality.
 */
val DefinitionControl.label: String
    get() = when (this) {
        DefinitionControl.Text -> "Text"
        is DefinitionControl.Number -> "Number"
        DefinitionControl.Date -> "Date"
        DefinitionControl.Boolean -> "Yes/No"
        is DefinitionControl.Choice -> "Choice"
    }

/**
 * `enabled` gates editing twice, through disabled widgets and through the guard in `edit`.
 * `onChange` always receives a complete replacement draft, never a partial change.
 */
@Composable
fun SetupFields(
    setup: SetupDraft,
    enabled: Boolean,
    onChange: (SetupDraft) -> Unit,
) {
    val kinds = setup.kinds
    val order = setup.metadata.kindOrder
    // `order.first()` throws on an empty kindOrder, so the draft must hold at least one Kind. The
    // Remove button keeps this true by disabling itself when only one Kind remains. The raw string
    // is stored because it can be saved and restored.
    var selected by rememberSaveable { mutableStateOf(order.first().value) }
    // A remembered selection that no longer names a Kind falls back to the first one.
    val selectedId = KindId(selected).takeIf { it in kinds } ?: order.first()
    // Each edit is computed from this composition's `setup`. When `enabled` is false the change
    // lambda is never even run.
    fun edit(change: (SetupDraft) -> SetupDraft) {
        if (enabled) onChange(change(setup))
    }
    // The Kind being changed is the one selected when the callback fires.
    fun editKind(change: (Kind) -> Kind) = edit { it.changeKind(selectedId, change) }
    fun editDefinition(id: DefinitionId, change: (DetailDefinition) -> DetailDefinition) = edit {
        it.changeDefinition(id, change)
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Kinds and rules", style = MaterialTheme.typography.titleLarge)
        DetailMenu(
            "Kind",
            kinds.getValue(selectedId).label,
            order.map { it to kinds.getValue(it).label },
            enabled,
        ) {
            session.action("setup.selectKind")
            selected = it.value
        }
        var newKind by rememberSaveable { mutableStateOf("") }
        OutlinedTextField(
            value = newKind, onValueChange = { newKind = it }, label = { Text("New Kind") },
            modifier = Modifier.fillMaxWidth().testTag("setup.newKind"), enabled = enabled,
        )
        OutlinedButton(
            onClick = {
                val id = KindId(Store.id())
                edit { it.addKind(id, newKind) }
                selected = id.value
                newKind = ""
            },
            enabled = enabled && newKind.isNotBlank(),
        ) { Text("Add Kind") }

        // Keying on the selected Kind discards the remembered containment mode, new-Detail label
        // and control index when the user switches Kinds, so they are re-initialized from the
        // newly shown Kind.
        key(selectedId) {
            val kind = kinds.getValue(selectedId)
            OutlinedTextField(
                value = kind.label,
                onValueChange = { label -> editKind { it.copy(label = label) } },
                label = { Text("Kind name") },
                modifier = Modifier.fillMaxWidth().testTag("setup.kindName"),
                enabled = enabled,
            )
            // The move buttons are disabled at the ends of the list, so `moved` only receives
            // in-range shifts. For example, index 0 disables Move up.
            val kindIndex = order.indexOf(selectedId)
            Row {
                TextButton(
                    { edit { it.copy(metadata = setup.metadata.copy(kindOrder = moved(order, kindIndex, -1))) } },
                    enabled = enabled && kindIndex > 0,
                ) { Text("Move up") }
                TextButton(
                    { edit { it.copy(metadata = setup.metadata.copy(kindOrder = moved(order, kindIndex, 1))) } },
                    enabled = enabled && kindIndex < order.lastIndex,
                ) { Text("Move down") }
            }
            // A Kind with no stored icon shows as "Default" because its missing key becomes "".
            val icon = setup.metadata.icons[selectedId].orEmpty()
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(typeIcon(icon), null, Modifier.padding(top = 12.dp))
                DetailMenu("Icon", setupIconLabels[icon] ?: "Custom icon", setupIconLabels.toList(), enabled) { value ->
                    edit {
                        // Picking Default stores null rather than the empty key. Adding a pair to
                        // the map replaces any previous icon for this Kind.
                        it.copy(metadata = setup.metadata.copy(icons = setup.metadata.icons + (selectedId to value.ifEmpty { null })))
                    }
                }
            }
            // The catch-all Kind cannot be removed, and neither can the last remaining Kind.
            val catchAll = setup.metadata.catchAll == selectedId
            if (catchAll) Text("Catch-all Kind · retained in this Setup")
            TextButton(
                { edit { it.removeKind(selectedId) } },
                enabled = enabled && !catchAll && order.size > 1,
            ) { Text("Remove Kind") }
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(
                    kind.root,
                    { root -> editKind { it.copy(root = root) } },
                    Modifier.testTag("setup.root"),
                    enabled,
                )
                Text("Can be Filed in the Inventory root", Modifier.padding(top = 12.dp))
            }
            // The mode is held apart from the stored rule because None and "Selected with nothing
            // ticked" are both saved as an empty Selected list. Deriving the mode from the rule
            // alone would flip an empty Selected choice back to None.
            var containment by rememberSaveable {
                mutableStateOf(
                    when (val rule = kind.contains) {
                        Containment.AnyKind -> ContainmentMode.Any
                        is Containment.Selected -> if (rule.kinds.isEmpty()) ContainmentMode.None else ContainmentMode.Selected
                    },
                )
            }
            DetailMenu(
                "Can hold", containment.label, ContainmentMode.entries.map { it to it.label }, enabled,
            ) {
                containment = it
                editKind { current ->
                    current.copy(
                        contains = when (it) {
                            ContainmentMode.Any -> Containment.AnyKind
                            // Switching to Selected keeps an existing list; otherwise it starts
                            // with no Kinds ticked. `kind` is the value from this composition.
                            ContainmentMode.Selected -> kind.contains as? Containment.Selected
                                ?: Containment.Selected(emptyList())
                            ContainmentMode.None -> Containment.Selected(emptyList())
                        },
                    )
                }
            }
            if (containment == ContainmentMode.Any)
                Text("Accepts every current and future Kind.")
            if (containment == ContainmentMode.Selected) {
                Text("Only the selected Kinds are accepted. Adding another Kind will not expand this rule.")
                for (id in order) {
                    // This is the ticked list for the selected Kind. It is the same for every row
                    // and is used both to show the checkbox state and as the base for toggles.
                    val selectedKinds = (kind.contains as? Containment.Selected)?.kinds.orEmpty()
                    Row(verticalAlignment = Alignment.Top) {
                        Checkbox(
                            id in selectedKinds,
                            { checked ->
                                editKind { current ->
                                    val next = if (checked) selectedKinds + id else selectedKinds - id
                                    // Filtering through `order` saves the list in Kind order,
                                    // whatever the click order, and drops ids no longer in order.
                                    // For example, with order [A, B, C], ticking C and then A
                                    // saves [A, C].
                                    current.copy(contains = Containment.Selected(order.filter { it in next }))
                                }
                            },
                            Modifier.testTag("setup.contains.${id.value}"),
                            enabled,
                        )
                        Text(kinds.getValue(id).label, Modifier.padding(top = 12.dp))
                    }
                }
            }
            Text("Parts and Goes with are available for every Kind.")

            Text("Standard Details", style = MaterialTheme.typography.titleMedium)
            Text("Details are optional. Recommended Details are marked when editing an Item.")

            // Keying by Detail id keeps each Detail's remembered state, such as pending choice
            // text, attached to it when Details are reordered.
            kind.details.forEachIndexed { index, definition ->
                key(definition.id) {
                    // A retired Detail's fields are read-only, but the move buttons below still
                    // use `enabled`, so it can still be reordered.
                    val editable = enabled && !definition.retired
                    // The count includes the current Kind, so a value above one means at least one
                    // other Kind lists the same Detail id.
                    val shared = kinds.values.filter { other -> other.details.any { it.id == definition.id } }
                    if (shared.size > 1) Text("Shared with: ${shared.joinToString { it.label }}")
                    OutlinedTextField(
                        value = definition.label,
                        onValueChange = { label -> editDefinition(definition.id) { it.copy(label = label) } },
                        label = { Text("Detail label") }, enabled = editable,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(definition.control.label)
                    if (definition.retired) {
                        Text("Retired standard Detail")
                    } else {
                        TextButton({ editDefinition(definition.id) { it.copy(retired = true) } }, enabled = editable) {
                            Text("Retire Detail ${definition.label}")
                        }
                    }
                    Row {
                        // The move uses the index from this composition against the Kind's details
                        // at edit time.
                        TextButton(
                            { editKind { it.copy(details = moved(it.details, index, -1)) } },
                            enabled = enabled && index > 0,
                        ) { Text("Move ${definition.label} up") }
                        TextButton(
                            { editKind { it.copy(details = moved(it.details, index, 1)) } },
                            enabled = enabled && index < kind.details.lastIndex,
                        ) { Text("Move ${definition.label} down") }
                    }
                    Row(verticalAlignment = Alignment.Top) {
                        Checkbox(
                            definition.recommended,
                            { recommended -> editDefinition(definition.id) { it.copy(recommended = recommended) } },
                            enabled = editable,
                        )
                        Text("Recommended", Modifier.padding(top = 12.dp))
                    }

                    when (val control = definition.control) {
                        is DefinitionControl.Number -> {
                            // The quantity is changed through `changeQuantity` on the whole draft,
                            // keyed by the Detail id, not by copying the control here.
                            DetailMenu(
                                "Quantity",
                                control.quantity?.name ?: "Unitless",
                                listOf(
                                    null to "Unitless", Quantity.Length to "Length", Quantity.Power to "Power",
                                ),
                                editable,
                            ) { quantity -> edit { it.changeQuantity(definition.id, quantity) } }
                            // Unitless passes a null wire name when asking which units are
                            // compatible.
                            val units = DetailValues.compatibleUnits(control.quantity?.wireName)
                            // A stored null unit reads as "", which the menu shows as Unitless.
                            // Choosing Unitless stores null again.
                            val current = setup.metadata.initialUnits[definition.id].orEmpty()
                            DetailMenu(
                                "Initial unit",
                                current.ifEmpty { "Unitless" },
                                listOf("" to "Unitless") + units.map { it to it },
                                editable,
                            ) { unit ->
                                edit {
                                    it.copy(metadata = setup.metadata.copy(initialUnits = setup.metadata.initialUnits + (definition.id to unit.ifEmpty { null })))
                                }
                            }
                            Text("The initial unit is suggested for new values. Existing values keep their saved unit.")
                        }
                        is DefinitionControl.Choice -> {
                            // Options are edited by position, not by ChoiceId. `retired` is
                            // compared with true because it may be null, and null counts as
                            // active.
                            for ((choiceIndex, choice) in control.options.withIndex()) {
                                val retired = choice.retired == true
                                OutlinedTextField(
                                    value = choice.label,
                                    onValueChange = { label ->
                                        editDefinition(definition.id) {
                                            // Only the option at `choiceIndex` gets the new label;
                                            // the others are kept unchanged. `control` is captured
                                            // from this composition.
                                            it.copy(control = control.copy(options = control.options.mapIndexed { i, value -> if (i == choiceIndex) value.copy(label = label) else value }))
                                        }
                                    },
                                    label = { Text(if (retired) "Retired choice" else "Choice label") },
                                    enabled = editable && !retired,
                                    modifier = Modifier.fillMaxWidth().testTag("setup.choice.${choice.id.value}"),
                                )
                                if (!retired) {
                                    TextButton({
                                        editDefinition(definition.id) {
                                            it.copy(control = control.copy(options = control.options.mapIndexed { i, value -> if (i == choiceIndex) value.copy(retired = true) else value }))
                                        }
                                    }, enabled = editable) { Text("Retire choice ${choice.label}") }
                                }
                            }
                            // Because this sits inside the Detail's key block, each Choice Detail
                            // keeps its own pending option text.
                            var choice by rememberSaveable { mutableStateOf("") }
                            OutlinedTextField(
                                value = choice, onValueChange = { choice = it },
                                label = { Text("New choice") }, modifier = Modifier.fillMaxWidth(),
                                enabled = editable,
                            )
                            OutlinedButton(
                                {
                                    // The option keeps the label exactly as typed, not trimmed;
                                    // the button blocks only blank text. It starts with a null
                                    // retired flag, which counts as active.
                                    val option = ChoiceOption(ChoiceId(Store.id()), choice, null)
                                    editDefinition(definition.id) {
                                        it.copy(control = control.copy(options = control.options + option))
                                    }
                                    choice = ""
                                },
                                enabled = editable && choice.isNotBlank(),
                            ) { Text("Add choice") }
                        }
                        else -> Unit
                    }
                    HorizontalDivider()
                }
            }

            var label by rememberSaveable { mutableStateOf("") }
            // This index defaults to 0, the first template (Text). After a Detail is added only
            // the label is cleared, so the chosen control stays selected.
            var control by rememberSaveable { mutableIntStateOf(0) }
            val selectedControl = setupControls[control]
            OutlinedTextField(
                value = label, onValueChange = { label = it },
                label = { Text("New standard Detail") }, modifier = Modifier.fillMaxWidth().testTag("setup.newDetail"),
                enabled = enabled,
            )
            DetailMenu(
                "Control", selectedControl.label,
                setupControls.mapIndexed { index, value -> index to value.label }, enabled,
            ) { control = it }
            OutlinedButton(
                {
                    // The new Detail gets a fresh DefinitionId, both boolean flags set to false
                    // and the chosen template control, and it is appended after the Kind's
                    // existing Details.
                    editKind {
                        it.copy(
                            details = it.details + DetailDefinition(
                                DefinitionId(Store.id()), label, false, false, selectedControl,
                            ),
                        )
                    }
                    label = ""
                },
                enabled = enabled && label.isNotBlank(),
            ) { Text("Add Detail") }
        }
    }
}
