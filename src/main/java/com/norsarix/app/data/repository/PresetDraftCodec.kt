/*
 * Converts preset drafts to and from a JSON string and builds setup drafts from an inventory or a
 * preset assignment. encode writes a fixed set of keys with a nested location object. decode
 * accepts only that exact key set, then reads each field through strict typed helpers that throw
 * on a missing or wrongly typed value. The setup is written with toSetup().toWire() and read back
 * with SetupDraftCodec.decode.
 */
package com.norsarix.app.data.repository

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norsarix.app.data.model.SetupDraft
import com.norsarix.app.data.model.SetupDraftCodec
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.Setup
import com.norsarix.reconciliation.SetupAssignment
import com.norsarix.reconciliation.SetupAssignmentId
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.Wire
import com.norsarix.reconciliation.toWire
import com.norsarix.storage.Store

object PresetDraftCodec {
    /**
     * Holds the name and setup read from an inventory snapshot.
     */
    data class Source(val name: String, val setup: Setup)

    fun source(inventory: InventorySnapshot): Source =
        Source(inventory.name, inventory.setup)

    /**
     * The preset string becomes the assignment id, and the result of Setups.assign is turned into
     * a draft.
     */
    fun assign(setup: Setup, preset: String): SetupDraft {
        val assignment = SetupAssignment(setup, SetupAssignmentId(preset))
        return SetupDraft.from(Setups.assign(assignment))
    }

    /**
     * signInId is added to location only when it is non-null, through the spread. The previous
     * entry is removed when it is null, so a null value is written as an absent key.
     */
    fun encode(draft: PresetDraft): String =
        Store.obj(
            "location" to Store.obj(
                "personId" to draft.location.personId,
                "storage" to draft.location.storage.name,
                *listOfNotNull(draft.location.signInId?.let { "signInId" to it }).toTypedArray(),
            ),
            "actionId" to draft.actionId,
            "presetId" to draft.presetId,
            "previous" to draft.previous,
            "name" to draft.name,
            "setup" to draft.setup.toSetup().toWire(),
            "deleting" to draft.deleting,
            "attempted" to draft.attempted,
        ).apply { if (draft.previous == null) remove("previous") }.toString()

    fun decode(value: String): PresetDraft {
        val payload = Wire.decode(value).asJsonObject
        // Removing "previous" first makes it optional, while the other seven keys must match
        // exactly. For example, a payload missing "attempted" or holding an extra key fails with
        // IllegalArgumentException.
        require(payload.keySet() - "previous" == setOf("location", "actionId", "presetId", "name", "setup", "deleting", "attempted")) { "Invalid preset draft" }
        val location = payload.getAsJsonObject("location")
        require(location.keySet() - "signInId" == setOf("personId", "storage")) { "Invalid preset location" }
        // storage is read back with valueOf against the enum name that encode writes, not its wire
        // value, so an unknown name throws.
        return PresetDraft(
            location = PresetLocation(location.text("personId"), PresetStorage.valueOf(location.text("storage")), location.nullableText("signInId")),
            actionId = payload.text("actionId"),
            presetId = payload.text("presetId"),
            previous = payload.nullableText("previous"),
            name = payload.text("name"),
            setup = SetupDraftCodec.decode(payload.getAsJsonObject("setup")),
            deleting = payload.readBoolean("deleting"),
            attempted = payload.readBoolean("attempted"),
        )
    }

    private fun JsonObject.text(key: String): String {
        // A missing key throws IllegalStateException here, while a non-string value fails the
        // require below.
        val element = checkNotNull(get(key))
        require(element.isJsonPrimitive && element.asJsonPrimitive.isString) { "Invalid preset draft text" }
        return element.asString
    }

    /**
     * Returns null when the key is absent or is JSON null; any other value must be a string.
     */
    private fun JsonObject.nullableText(key: String): String? =
        if (get(key) == null || get(key).isJsonNull) null else text(key)

    private fun JsonObject.readBoolean(key: String): Boolean {
        val element = checkNotNull(get(key))
        // Only JSON booleans pass, so a string such as "true" is rejected.
        require(element.isJsonPrimitive && element.asJsonPrimitive.isBoolean) { "Invalid preset draft flag" }
        return element.asBoolean
    }
}
