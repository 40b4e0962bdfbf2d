/*
 * Converts a BatchSnapshot to and from JSON text with Gson, wrapped as a version number plus a
 * snapshot object. Encoding writes every field, using explicit nulls. Decoding passes the
 * snapshot, its shots and their crop boxes through small typed readers that demand an exact key
 * set and the right JSON kind, then checks cross-field rules on the whole snapshot. Any mismatch
 * throws instead of returning a partial snapshot, so a record restores completely or not at all.
 */
package com.norsarix.app.batch

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.norsarix.app.portrait.CropBox
import java.io.File

object BatchFilingSessionCodec {


    /**
     * Key names are part of the stored format; renaming one makes earlier records fail the exact
     * key-set check.
     */
    private const val VERSION = "version"

    private const val SNAPSHOT = "snapshot"

    private const val PHASE = "phase"

    private const val STARTING_PLACE_ID = "starting_place_id"

    private const val STARTING_PLACE_NAME = "starting_place_name"

    private const val STARTING_PLACE_PATH = "starting_place_path"

    private const val SHOTS = "shots"

    private const val OPEN_ID = "open_id"

    private const val SAVED_COUNT = "saved_count"

    private const val NOTICE = "notice"

    private const val PENDING_LEAVE_CONFIRM = "pending_leave_confirm"

    private const val ID = "id"

    private const val PHOTO_PATH = "photo_path"

    private const val STATUS = "status"

    private const val NAME = "name"

    private const val TYPE_ID = "type_id"

    private const val DESCRIPTION = "description"

    private const val PARENT_ID = "parent_id"

    private const val PARENT_PATH = "parent_path"

    private const val SESSION_ID = "session_id"

    private const val REASON = "reason"

    private const val BOX = "box"

    private const val LEFT = "left"

    private const val TOP = "top"

    private const val WIDTH = "width"

    private const val HEIGHT = "height"

    /**
     * Each set must list exactly the keys its encoder writes, since objectValue rejects both
     * missing and extra keys.
     */
    private val rootFields = setOf(VERSION, SNAPSHOT)

    private val snapshotFields = setOf(
        PHASE,
        STARTING_PLACE_ID,
        STARTING_PLACE_NAME,
        STARTING_PLACE_PATH,
        SHOTS,
        OPEN_ID,
        SAVED_COUNT,
        NOTICE,
        PENDING_LEAVE_CONFIRM
    )

    private val shotFields = setOf(
        ID,
        PHOTO_PATH,
        STATUS,
        NAME,
        TYPE_ID,
        DESCRIPTION,
        PARENT_ID,
        PARENT_PATH,
        SESSION_ID,
        REASON,
        BOX
    )

    private val boxFields = setOf(LEFT, TOP, WIDTH, HEIGHT)

    fun encode(snapshot: BatchSnapshot): String {
        val root = JsonObject()
        // The written version must equal the only value decode accepts.
        root.addProperty(VERSION, 1)
        root.add(SNAPSHOT, encodeSnapshot(snapshot))
        return root.toString()
    }

    fun decode(serialized: String): BatchSnapshot {
        // Malformed JSON text makes Gson's parser throw before any field is read.
        val root = objectValue(
            JsonParser.parseString(serialized),
            "Batch filing record",
            rootFields
        )
        // A non-numeric version fails earlier with the integer reader's message; only a different
        // number reaches this one.
        require(integer(root, VERSION) == 1) {
            "This Batch needs a newer app to resume."
        }
        val snapshot = decodeSnapshot(required(root, SNAPSHOT))
        // These checks need the whole snapshot, so they run after every field has decoded; a
        // record that breaks any of them is refused.
        require(snapshot.shots.map { it.id }.distinct().size == snapshot.shots.size) {
            "Duplicate Shot identity"
        }
        require(snapshot.openId == null || snapshot.shots.any { it.id == snapshot.openId }) {
            "Open Shot is missing"
        }
        require(
            snapshot.savedCount == snapshot.shots.count { it.status == ShotStatus.Saved }
        ) { "Saved Shot count does not match" }
        return snapshot
    }

    private fun encodeSnapshot(value: BatchSnapshot) = JsonObject().apply {
        // Fields not listed here, such as shouldLeave and leaveMessage, are never written.
        addProperty(PHASE, value.phase.wireName)
        addNullable(STARTING_PLACE_ID, value.startingPlaceId)
        addNullable(STARTING_PLACE_NAME, value.startingPlaceName)
        addNullable(STARTING_PLACE_PATH, value.startingPlacePath)
        val encodedShots = JsonArray()
        for (shot in value.shots) encodedShots.add(encodeShot(shot))
        add(SHOTS, encodedShots)
        addNullable(OPEN_ID, value.openId)
        addProperty(SAVED_COUNT, value.savedCount)
        addNullable(NOTICE, value.notice)
        addProperty(PENDING_LEAVE_CONFIRM, value.pendingLeaveConfirm)
    }

    private fun decodeSnapshot(element: JsonElement): BatchSnapshot {
        val value = objectValue(element, "Batch snapshot", snapshotFields)
        // An unknown phase name throws from BatchPhase.decode.
        val phase = BatchPhase.decode(string(value, PHASE))
        val startingPlaceId = value.stringOrNull(STARTING_PLACE_ID)
        val startingPlaceName = value.stringOrNull(STARTING_PLACE_NAME)
        val startingPlacePath = value.stringOrNull(STARTING_PLACE_PATH)
        val shots = array(value, SHOTS).map { decodeShot(it) }
        val openId = value.stringOrNull(OPEN_ID)
        val savedCount = integer(value, SAVED_COUNT)
        // Only non-negative counts pass here; equality with the number of Saved shots is checked
        // later in decode.
        require(savedCount >= 0) { "Invalid saved count" }
        return BatchSnapshot(
            phase = phase,
            startingPlaceId = startingPlaceId,
            startingPlaceName = startingPlaceName,
            startingPlacePath = startingPlacePath,
            shots = shots,
            openId = openId,
            savedCount = savedCount,
            notice = value.stringOrNull(NOTICE),
            pendingLeaveConfirm = boolean(value, PENDING_LEAVE_CONFIRM)
        )
    }

    private fun encodeShot(value: BatchShot) = JsonObject().apply {
        addProperty(ID, value.id)
        // Only the path text is stored, which restore's photo callback can map to another File.
        addProperty(PHOTO_PATH, value.photo.path)
        addProperty(STATUS, value.status.wireName)
        addProperty(NAME, value.name)
        addProperty(TYPE_ID, value.typeId)
        addProperty(DESCRIPTION, value.description)
        addNullable(PARENT_ID, value.parentId)
        addProperty(PARENT_PATH, value.parentPath)
        addNullable(SESSION_ID, value.sessionId)
        addProperty(REASON, value.reason)
        // A missing box is written as JSON null so the key is still present for the exact key-set
        // check.
        add(BOX, value.box?.let(::encodeBox) ?: JsonNull.INSTANCE)
    }

    private fun decodeShot(element: JsonElement): BatchShot {
        val value = objectValue(element, "Batch Shot", shotFields)
        // name, typeId, description, parentPath and reason must be strings, possibly empty; only
        // parentId, sessionId and box may be null.
        return BatchShot(
            id = string(value, ID),
            photo = File(string(value, PHOTO_PATH)),
            status = ShotStatus.decode(string(value, STATUS)),
            name = string(value, NAME),
            typeId = string(value, TYPE_ID),
            description = string(value, DESCRIPTION),
            parentId = value.stringOrNull(PARENT_ID),
            parentPath = string(value, PARENT_PATH),
            sessionId = value.stringOrNull(SESSION_ID),
            reason = string(value, REASON),
            box = nullable(value, BOX)?.let(::decodeBox)
        )
    }

    private fun encodeBox(value: CropBox) = JsonObject().apply {
        addProperty(LEFT, value.l)
        addProperty(TOP, value.t)
        addProperty(WIDTH, value.w)
        addProperty(HEIGHT, value.h)
    }

    private fun decodeBox(element: JsonElement): CropBox {
        val value = objectValue(element, "Shot crop", boxFields)
        val result = CropBox(
            number(value, LEFT),
            number(value, TOP),
            number(value, WIDTH),
            number(value, HEIGHT)
        )
        // Only a box inside the unit square with both sizes at least 0.02 passes: l = 0.5 with w =
        // 0.6 sums to 1.1 and is rejected.
        require(
            result.l >= 0f &&
                result.t >= 0f &&
                result.w >= 0.02f &&
                result.h >= 0.02f &&
                result.l + result.w <= 1f &&
                result.t + result.h <= 1f
        ) { "Invalid Shot crop" }
        return result
    }

    private fun JsonObject.addNullable(name: String, value: String?) {
        // Writes an explicit JSON null instead of omitting the key, because decoding requires
        // every key to be present.
        add(name, if (value != null) JsonPrimitive(value) else JsonNull.INSTANCE)
    }

    private fun objectValue(
        value: JsonElement,
        context: String,
        fields: Set<String>
    ): JsonObject {
        require(value.isJsonObject) { "$context must be an object" }
        val obj = value.asJsonObject
        // The whole key set is compared, so key order does not matter but a missing or extra key
        // does.
        require(obj.keySet() == fields) { "$context has invalid fields" }
        return obj
    }

    private fun required(value: JsonObject, name: String): JsonElement =
        value.get(name) ?: throw IllegalArgumentException("Missing Batch field")

    private fun string(value: JsonObject, name: String): String =
        required(value, name).let {
            // Numbers and booleans are rejected rather than converted to text.
            require(it.isJsonPrimitive && it.asJsonPrimitive.isString) {
                "Invalid Batch string"
            }
            it.asString
        }

    private fun JsonObject.stringOrNull(name: String): String? =
        nullable(this, name)?.let {
            require(it.isJsonPrimitive && it.asJsonPrimitive.isString) {
                "Invalid Batch string"
            }
            it.asString
        }

    private fun nullable(value: JsonObject, name: String): JsonElement? =
        required(value, name).takeUnless { it.isJsonNull }

    private fun array(value: JsonObject, name: String): JsonArray =
        required(value, name).let {
            require(it.isJsonArray) { "Invalid Batch list" }
            it.asJsonArray
        }

    private fun integer(value: JsonObject, name: String): Int =
        required(value, name).let {
            require(it.isJsonPrimitive && it.asJsonPrimitive.isNumber) {
                "Invalid Batch integer"
            }
            // intValueExact throws ArithmeticException, not IllegalArgumentException, for a
            // fractional value such as 1.5 or one outside Int range; 1.0 is accepted as 1.
            it.asBigDecimal.intValueExact()
        }

    private fun number(value: JsonObject, name: String): Float =
        required(value, name).let {
            require(it.isJsonPrimitive && it.asJsonPrimitive.isNumber) {
                "Invalid Batch number"
            }
            val parsed = it.asFloat
            // Values too large for a Float become infinite on conversion and are rejected here.
            require(parsed.isFinite()) { "Invalid Batch number" }
            parsed
        }

    private fun boolean(value: JsonObject, name: String): Boolean =
        required(value, name).let {
            // Only the literals true and false pass; the string "true" does not.
            require(it.isJsonPrimitive && it.asJsonPrimitive.isBoolean) {
                "Invalid Batch boolean"
            }
            it.asBoolean
        }
}
