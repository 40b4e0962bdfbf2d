/*
 * Converts synchronization metadata between a Gson JsonObject and SyncMetadataDocument. Decode
 * throws IllegalArgumentException on unknown top-level keys or wrongly typed members, and hands
 * receipts, checkpoints and snapshots to ReplicaDocumentCodec. Encode writes each of those as a
 * deep copy of its retainedEnvelope, so the output shares no JSON nodes with the document. Encode
 * leaves out empty or default members, and decode fills the same defaults back in when a key is
 * absent.
 */
package com.norsarix.storage

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal object SyncMetadataCodec {
  /**
   * These are the only accepted top-level keys; any of them may be missing, but any other name
   * fails decode.
   */
  private val fields = setOf(
    CUSTODY,
    INBOX,
    PENDING_SNAPSHOTS,
    PENDING_REASON,
    CREATION_PENDING,
    DISMISSED,
    REPLACEMENTS,
  )

  fun decode(value: JsonObject): SyncMetadataDocument {
    require(value.keySet().all { name -> name in fields }) {
      "Unsupported synchronization metadata."
    }
    // Custody and replacements go through objectOrEmpty, so a missing member becomes an empty map,
    // and toSortedMap puts their keys in order.
    return SyncMetadataDocument(
      custody = objectOrEmpty(value[CUSTODY]).entrySet()
        .associate { (id, receipt) ->
          ReplicaOperationId(id) to ReplicaDocumentCodec.receipt(
            objectValue(receipt, "Custody receipt is not an object"),
          )
        }
        .toSortedMap(),
      inbox = value[INBOX]?.let { element ->
        ReplicaDocumentCodec.checkpoint(
          objectValue(element, "Synchronization inbox is not an object"),
        )
      },
      pendingSnapshots = value[PENDING_SNAPSHOTS]?.let { element ->
        val array = requireNotNull(element as? JsonArray) { "Pending snapshots are not an array" }
        // One entry that is not an object fails the whole decode instead of being skipped.
        array.map { entry ->
          ReplicaDocumentCodec.snapshot(
            objectValue(entry, "Pending snapshot is not an object"),
          )
        }
      } ?: emptyList(),
      pendingReason = value[PENDING_REASON]?.let { element ->
        require(element.isJsonPrimitive && element.asJsonPrimitive.isString) {
          "Pending synchronization reason is not text"
        }
        // Only the JSON type is checked here; whether the text names a known reason is left to
        // fromWire.
        ReplicaRetentionReason.fromWire(element.asString)
      },
      creationPending = value[CREATION_PENDING]?.let { element ->
        require(element.isJsonPrimitive && element.asJsonPrimitive.isBoolean) {
          "Cloud creation marker is not Boolean"
        }
        // An explicit false decodes the same as an absent marker.
        element.asBoolean
      } ?: false,
      dismissed = value[DISMISSED]?.let { element ->
        val array = requireNotNull(element as? JsonArray) {
          "Dismissed Intent identities are not an array"
        }
        // Repeated identities collapse in the set, so ["a","a"] decodes to one id.
        array.map { entry -> ReplicaOperationId(text(entry, "Invalid dismissed Intent identity")) }.toSet()
      } ?: emptySet(),
      replacements = objectOrEmpty(value[REPLACEMENTS])
        .entrySet()
        .associate { (cancel, action) ->
          ReplicaOperationId(cancel) to ReplicaOperationId(
            text(action, "Invalid replacement Intent identity"),
          )
        }
        .toSortedMap(),
    )
  }

  fun encode(value: SyncMetadataDocument): JsonObject {
    val result = JsonObject()
    val custody = JsonObject()
    value.custody.toSortedMap().forEach { (id, receipt) ->
      custody.add(id.value, receipt.retainedEnvelope.deepCopy())
    }
    // Custody is written even when empty, while the members below are added only when set.
    result.add(CUSTODY, custody)
    value.inbox?.let { result.add(INBOX, it.retainedEnvelope.deepCopy()) }
    if (value.pendingSnapshots.isNotEmpty()) {
      val snapshots = JsonArray()
      value.pendingSnapshots.forEach { snapshots.add(it.retainedEnvelope.deepCopy()) }
      result.add(PENDING_SNAPSHOTS, snapshots)
    }
    value.pendingReason?.let { result.addProperty(PENDING_REASON, it.wireName) }
    // Only true is written; false is represented by leaving the key out.
    if (value.creationPending) {
      result.addProperty(CREATION_PENDING, true)
    }
    if (value.dismissed.isNotEmpty()) {
      val identities = JsonArray()
      value.dismissed.sorted().forEach { identities.add(it.value) }
      result.add(DISMISSED, identities)
    }
    if (value.replacements.isNotEmpty()) {
      val replacements = JsonObject()
      value.replacements.toSortedMap().forEach { (cancel, action) ->
        replacements.addProperty(cancel.value, action.value)
      }
      result.add(REPLACEMENTS, replacements)
    }
    return result
  }

  /**
   * An absent member counts as an empty object, but a present member that is not an object, such
   * as JSON null, fails.
   */
  private fun objectOrEmpty(element: JsonElement?): JsonObject {
    if (element == null) return JsonObject()
    require(element.isJsonObject) { "Synchronization metadata member is not an object" }
    return element.asJsonObject
  }

  private fun objectValue(element: JsonElement, message: String): JsonObject {
    require(element.isJsonObject) { message }
    return element.asJsonObject
  }

  /**
   * Numbers and booleans, which asString would turn into text, are rejected here.
   */
  private fun text(element: JsonElement, message: String): String {
    require(element.isJsonPrimitive && element.asJsonPrimitive.isString) { message }
    return element.asString
  }

  private const val CUSTODY = "custody"
  private const val INBOX = "inbox"
  private const val PENDING_SNAPSHOTS = "pending_snapshots"
  private const val PENDING_REASON = "pending_reason"
  private const val CREATION_PENDING = "creation_pending"
  private const val DISMISSED = "dismissed"
  private const val REPLACEMENTS = "replacements"
}
