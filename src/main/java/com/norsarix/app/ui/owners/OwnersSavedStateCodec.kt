/*
 * Converts the owners screen's add, rename and pending default/delete state to and from Bundles in
 * a SavedStateHandle, with one key per part. write stamps each part with the inventory scope. read
 * decodes each part on its own, checking the key set, scope, ids and that the fields agree. A
 * missing key gives a default state, a record saved for another scope is dropped to a default, and
 * a malformed record gives a state marked recoveryBlocked. Parse failures come from
 * require/requireNotNull and are caught per part, so one bad record leaves the other two
 * untouched.
 */
package com.norsarix.app.ui.owners

import android.os.Bundle

import androidx.lifecycle.SavedStateHandle

import com.norsarix.app.data.repository.InventoryScope
import com.norsarix.app.data.repository.OwnerRequest
import com.norsarix.reconciliation.CatalogChange
import com.norsarix.reconciliation.OperationId
import com.norsarix.reconciliation.OwnerId

internal object OwnersSavedStateCodec {
    private const val ADD_KEY = "owners_add_state"
    private const val RENAME_KEY = "owners_rename_state"
    private const val ACTION_KEY = "owners_action_state"

    fun read(
        saved: SavedStateHandle,
        scope: InventoryScope
    ): OwnersSavedState = OwnersSavedState(
        add = readAdd(saved, scope),
        rename = readRename(saved, scope),
        action = readAction(saved, scope)
    )

    fun write(
        saved: SavedStateHandle,
        scope: InventoryScope,
        state: OwnersSavedState
    ) {
        // Each part goes under its own key so that read can reject one part without losing the
        // others.
        saved[ADD_KEY] = encodeAdd(scope, state.add)
        saved[RENAME_KEY] = encodeRename(scope, state.rename)
        saved[ACTION_KEY] = encodeAction(scope, state.action)
    }

    private fun readAdd(
        saved: SavedStateHandle,
        scope: InventoryScope
    ): AddOwnerState {
        // No saved record means the dialog was never saved, so a closed default is returned and
        // nothing is flagged.
        if (!saved.contains(ADD_KEY)) return AddOwnerState()
        return try {
            // A value that is not a Bundle casts to null and requireNotNull throws, which lands in
            // the catch below like any other decode failure.
            decodeAdd(requireNotNull(saved.get<Any>(ADD_KEY) as? Bundle), scope)
        } catch (_: RuntimeException) {
            // A corrupt record keeps the dialog open and flags recoveryBlocked instead of silently
            // dropping what the user had.
            AddOwnerState(isOpen = true, recoveryBlocked = true)
        }
    }

    private fun decodeAdd(
        row: Bundle,
        scope: InventoryScope
    ): AddOwnerState {
        // Only "submitted" may be absent, so a stray key such as "owner_id" here fails the decode.
        record(row, setOf("source", "inventory_id", "open", "draft"), setOf("submitted"))
        val captured = scope(row)
        // State saved under a different inventory is discarded as a plain default, not treated as
        // corrupt.
        if (captured != scope) return AddOwnerState()
        val submitted = if (row.containsKey("submitted")) {
            val submittedRow = requireNotNull(value(row, "submitted") as? Bundle)
            record(submittedRow, setOf("owner_id", "action_id", "name"))
            val name = savedName(submittedRow)
            OwnerRequest(captured, actionIdOf(submittedRow), CatalogChange.CreateOwner(ownerIdOf(submittedRow), name))
        } else null
        val draft = text(row, "draft")
        // The submitted name must equal the trimmed draft, e.g. draft "  Ann " with submitted name
        // "Ann" passes; savedName already rejects a blank or untrimmed name.
        require(submitted == null || submitted.change.name == draft.trim())
        // "open" must be stored as a Boolean; a missing or differently typed value throws.
        return AddOwnerState(requireNotNull(value(row, "open") as? Boolean), draft, submitted)
    }

    private fun encodeAdd(scope: InventoryScope, state: AddOwnerState): Bundle {
        val bundle = scopedRecord(scope, state.isOpen, state.draft)
        state.submitted?.let { request ->
            require(request.scope == scope)
            bundle.putBundle(
                "submitted",
                submittedRecord(request.change.ownerId, request.actionId, request.change.name)
            )
        }
        return bundle
    }

    private fun readRename(
        saved: SavedStateHandle,
        scope: InventoryScope
    ): RenameOwnerState {
        if (!saved.contains(RENAME_KEY)) return RenameOwnerState()
        return try {
            decodeRename(requireNotNull(saved.get<Any>(RENAME_KEY) as? Bundle), scope)
        } catch (_: RuntimeException) {
            RenameOwnerState(isOpen = true, recoveryBlocked = true)
        }
    }

    private fun decodeRename(
        row: Bundle,
        scope: InventoryScope
    ): RenameOwnerState {
        record(row, setOf("source", "inventory_id", "open", "draft"), setOf("owner_id", "submitted"))
        val captured = scope(row)
        if (captured != scope) return RenameOwnerState()
        val open = requireNotNull(value(row, "open") as? Boolean)
        // owner_id is optional, but when present it must pass the 32-hex-character identifier
        // check.
        val ownerId = row.takeIf { it.containsKey("owner_id") }?.let { OwnerId(identifier(it, "owner_id")) }
        val submitted = if (row.containsKey("submitted")) {
            val submittedRow = requireNotNull(value(row, "submitted") as? Bundle)
            record(submittedRow, setOf("owner_id", "action_id", "name"))
            val name = savedName(submittedRow)
            OwnerRequest(captured, actionIdOf(submittedRow), CatalogChange.RenameOwner(ownerIdOf(submittedRow), name))
        } else null
        val draft = text(row, "draft")
        // An open rename dialog must know which owner it renames.
        require(!open || ownerId != null)
        // A submitted rename must target the same owner as the dialog and carry the trimmed draft
        // as its name.
        require(
            submitted == null ||
                (ownerId != null && submitted.change.ownerId == ownerId && submitted.change.name == draft.trim())
        )
        return RenameOwnerState(open, ownerId, draft, submitted)
    }

    private fun encodeRename(
        scope: InventoryScope,
        state: RenameOwnerState
    ): Bundle {
        val bundle = scopedRecord(scope, state.isOpen, state.draft)
        state.ownerId?.let { bundle.putString("owner_id", it.value) }
        state.submitted?.let {
            // Same consistency rules as decodeRename, so whatever is written here can be read
            // back.
            require(it.scope == scope && state.ownerId != null && it.change.ownerId == state.ownerId)
            bundle.putBundle(
                "submitted",
                submittedRecord(it.change.ownerId, it.actionId, it.change.name)
            )
        }
        return bundle
    }

    private fun readAction(
        saved: SavedStateHandle,
        scope: InventoryScope
    ): OwnerActionState {
        if (!saved.contains(ACTION_KEY)) return OwnerActionState()
        return try {
            decodeAction(requireNotNull(saved.get<Any>(ACTION_KEY) as? Bundle), scope)
        } catch (_: RuntimeException) {
            OwnerActionState(recoveryBlocked = true)
        }
    }

    private fun decodeAction(
        row: Bundle,
        scope: InventoryScope
    ): OwnerActionState {
        record(row, setOf("source", "inventory_id"), setOf("submitted"))
        val captured = scope(row)
        // Without a submitted action there is nothing to restore, so the empty state is returned.
        if (captured != scope || !row.containsKey("submitted")) return OwnerActionState()
        val submittedRow = requireNotNull(value(row, "submitted") as? Bundle)
        record(submittedRow, setOf("kind", "owner_id", "action_id"))
        val ownerId = ownerIdOf(submittedRow)
        val actionId = actionIdOf(submittedRow)
        // Only the two strings written by encodeAction are accepted; any other kind throws and
        // read turns it into recoveryBlocked.
        val action = when (text(submittedRow, "kind")) {
            "default" -> UnconfirmedOwnerAction.MakeDefault(
                OwnerRequest(captured, actionId, CatalogChange.DefaultOwner(ownerId))
            )
            "delete" -> UnconfirmedOwnerAction.Delete(
                OwnerRequest(captured, actionId, CatalogChange.DeleteOwner(ownerId))
            )
            else -> throw IllegalArgumentException("Unknown Owner action kind.")
        }
        return OwnerActionState(action)
    }

    private fun encodeAction(
        scope: InventoryScope,
        state: OwnerActionState
    ): Bundle {
        val bundle = scopeRecord(scope)
        state.submitted?.let { action ->
            require(action.request.scope == scope)
            val value = Bundle()
            // These kind strings must stay in step with the ones decodeAction matches.
            value.putString(
                "kind",
                when (action) {
                    is UnconfirmedOwnerAction.MakeDefault -> "default"
                    is UnconfirmedOwnerAction.Delete -> "delete"
                }
            )
            value.putString("owner_id", action.request.change.ownerId.value)
            value.putString("action_id", action.request.actionId.value)
            bundle.putBundle("submitted", value)
        }
        return bundle
    }

    /**
     * Every record starts with source and inventory_id, which scope() reads back to compare with
     * the current scope.
     */
    private fun scopeRecord(scope: InventoryScope): Bundle =
        Bundle().apply {
            putString("source", scope.source)
            putString("inventory_id", scope.inventoryId)
        }

    /**
     * Adds the dialog fields shared by the add and rename records on top of the scope fields.
     */
    private fun scopedRecord(
        scope: InventoryScope,
        isOpen: Boolean,
        draft: String
    ): Bundle =
        scopeRecord(scope).apply {
            putBoolean("open", isOpen)
            putString("draft", draft)
        }

    private fun submittedRecord(
        ownerId: OwnerId,
        actionId: OperationId,
        name: String
    ): Bundle =
        Bundle().apply {
            putString("owner_id", ownerId.value)
            putString("action_id", actionId.value)
            putString("name", name)
        }

    private fun scope(bundle: Bundle): InventoryScope =
        InventoryScope(text(bundle, "source"), text(bundle, "inventory_id"))

    private fun savedName(bundle: Bundle): String {
        val name = text(bundle, "name")
        // For example, " Ann" or an all-space name fails, because saved names are stored already
        // trimmed.
        require(name.isNotBlank() && name == name.trim())
        return name
    }

    private fun ownerIdOf(bundle: Bundle): OwnerId =
        OwnerId(identifier(bundle, "owner_id"))

    private fun actionIdOf(bundle: Bundle): OperationId =
        OperationId(identifier(bundle, "action_id"))

    // Rejects bundles that lack a required key or carry a key outside required + optional.
    private fun record(
        bundle: Bundle,
        required: Set<String>,
        optional: Set<String> = emptySet()
    ) {
        // With required {a, b} and optional {c}, the key sets {a, b} and {a, b, c} pass, while {a}
        // and {a, b, d} fail.
        require(bundle.keySet().containsAll(required) && (required + optional).containsAll(bundle.keySet()))
    }

    private fun value(bundle: Bundle, key: String): Any? = bundle.get(key)

    /**
     * A missing key or a value of another type throws instead of yielding an empty string.
     */
    private fun text(bundle: Bundle, key: String): String = requireNotNull(value(bundle, key) as? String)

    private fun identifier(bundle: Bundle, key: String): String {
        val value = text(bundle, key)
        // Exactly 32 lowercase hex characters are required, so uppercase letters or any other
        // length fail.
        require(Regex("[0-9a-f]{32}").matches(value))
        return value
    }
}
