/*
 * Decodes three JSON setup request shapes into typed requests: each entry point hands exact the
 * field names its shape allows, then reads fields via get and shared helpers. Customization and
 * assignment requests embed a setup read by Setups.readSetup; a starter request carries a preset,
 * kind keys and version 1. Kind lists all pass through selection.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

object SetupRequestCodec {
    fun customization(value: JsonElement): SetupCustomization {
        exact(value, arrayOf("setup", "retained_kind_ids", "container_kind_ids"), "setup_request")
        return SetupCustomization(
            setup = Setups.readSetup(obj(get(value, "setup"))),
            retainedKindIds = selection(get(value, "retained_kind_ids"))?.map(::KindId),
            containerKindIds = selection(get(value, "container_kind_ids"))?.map(::KindId)
        )
    }

    fun assignment(value: JsonElement): SetupAssignment {
        exact(value, arrayOf("setup", "assignment_id"), "setup_request")
        val assignment = SetupAssignmentId(id(get(value, "assignment_id")))
        return SetupAssignment(
            setup = Setups.readSetup(obj(get(value, "setup"))),
            assignmentId = assignment
        )
    }

    fun starter(value: JsonElement): StarterSetupRequest {
        exact(
            value,
            arrayOf("preset_id", "version", "retained_kind_keys", "container_kind_keys", "assignment_id"),
            "setup_request"
        )
        val assignment = SetupAssignmentId(id(get(value, "assignment_id")))
        // Compared as a JSON primitive, so the string "1" does not match; the version field is
        // then set to 1 below.
        requireWire(get(value, "version") == JsonPrimitive(1), "setup_version")
        return StarterSetupRequest(
            presetId = stringOrNull(get(value, "preset_id")),
            version = 1,
            retainedKindKeys = selection(get(value, "retained_kind_keys")),
            containerKindKeys = selection(get(value, "container_kind_keys")),
            assignmentId = assignment
        )
    }

    // JSON null means "no selection"; otherwise it must be an array of strings.
    private fun selection(value: JsonElement): List<String>? {
        if (value.isJsonNull) return null
        // The && short-circuits, so arr is only called on an actual array; an empty array passes
        // and yields an empty list, unlike null.
        val parsed = value.isJsonArray && arr(value).all { stringOrNull(it) != null }
        requireWire(parsed, "setup_selection")
        return arr(value).map { text(it) }
    }

    private const val ASSIGNMENT_ID = "assignment_id"
    private const val CONTAINER_KIND_IDS = "container_kind_ids"
    private const val CONTAINER_KIND_KEYS = "container_kind_keys"
    private const val PRESET_ID = "preset_id"
    private const val RETAINED_KIND_IDS = "retained_kind_ids"
    private const val RETAINED_KIND_KEYS = "retained_kind_keys"
    private const val SETUP = "setup"
    private const val VERSION = "version"
}
