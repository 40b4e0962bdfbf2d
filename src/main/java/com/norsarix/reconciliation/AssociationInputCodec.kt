/*
 * Reads association records from JSON that must have exactly the members ends, role and
 * role_item_id. Inventory reads go straight to role admission. Operation reads first pass role
 * through text and role_item_id through id. A role that cannot be admitted comes back as a
 * Rejected value rather than an exception.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement
import com.google.gson.JsonObject

object AssociationInputCodec {
    private const val ENDS = "ends"
    private const val ROLE = "role"
    private const val ROLE_ITEM_ID = "role_item_id"

    fun inventory(value: JsonElement): Association = decode(value, checkRoleShape = false)

    fun operation(value: JsonElement): Association = decode(value, checkRoleShape = true)

    fun operationRole(role: JsonElement, endpoint: JsonElement): FieldRead<AssociationRole?> {
        validateRoleShape(role, endpoint)
        return admittedRole(role, endpoint)
    }

    private fun decode(value: JsonElement, checkRoleShape: Boolean): Association {
        exact(value, arrayOf(ENDS, ROLE, ROLE_ITEM_ID), "association_shape")
        val record = value.asJsonObject
        val rawEnds = required(record, ENDS)
        requireWire(rawEnds.isJsonArray && rawEnds.asJsonArray.size() == 2, "association_endpoints")
        // Each end is read with id, keeping the given order. Whether the ends are distinct and
        // known is checked later in Association.validate.
        val ends = rawEnds.asJsonArray.map { ItemId(id(it)) }
        val role = required(record, ROLE)
        val endpoint = required(record, ROLE_ITEM_ID)
        if (checkRoleShape) {
            validateRoleShape(role, endpoint)
        }
        return Association(ends[0], ends[1], admittedRole(role, endpoint))
    }

    private fun validateRoleShape(role: JsonElement, endpoint: JsonElement) {
        if (!role.isJsonNull) text(role)
        if (!endpoint.isJsonNull) id(endpoint)
    }

    /**
     * If role and endpoint are both null, there is no role. A known role name with a string
     * endpoint gives a role. Any other mix, such as one side null or an unknown name, gives
     * Rejected("association_role").
     */
    private fun admittedRole(role: JsonElement, endpoint: JsonElement): FieldRead<AssociationRole?> {
        val kind = RelationshipRole.entries.singleOrNull { it.wireName == stringOrNull(role) }
        return when {
            role.isJsonNull && endpoint.isJsonNull -> FieldRead.Value(null)
            kind != null && stringOrNull(endpoint) != null ->
                FieldRead.Value(AssociationRole(kind, ItemId(endpoint.asString)))

            else -> FieldRead.Rejected("association_role")
        }
    }

    private fun required(obj: JsonObject, member: String): JsonElement =
        obj[member] ?: throw Invalid("input_shape")
}
