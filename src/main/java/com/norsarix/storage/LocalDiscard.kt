/*
 * Runs a multi-step discard of one local-only inventory, tracked by a "discard:<inventoryId>"
 * metadata record. prepareLocalDiscard saves an incomplete record holding a fingerprint of the
 * inventory's local state. reconfirmLocalDiscard adds confirmation ids and refreshes that
 * fingerprint, and cancelLocalDiscard deletes a record that is not yet complete.
 * completeLocalDiscard removes the inventory only if the fingerprint still matches and every
 * listed cloud inventory is ready, then marks the record complete. Each public function locks the
 * Store, and the ones that write run inside a transaction, with hit calls after the writes and
 * after the commit.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.Wire
import java.security.MessageDigest

/**
 * The four ids and every cloud inventory id must be 32 lowercase hex characters. The cloud list
 * must be non-empty, have no duplicates and not contain the local inventory id; otherwise require
 * throws.
 */
private fun LocalDiscardTarget.validate() {
  require(listOf(attemptId, localPersonId, inventoryId, cloudPersonId).all {
    it.matches(Regex("[0-9a-f]{32}"))
  } && cloudInventories.all { it.matches(Regex("[0-9a-f]{32}")) }
  )
  require(
    cloudInventories.isNotEmpty() && cloudInventories.distinct().size ==
      cloudInventories.size && inventoryId !in cloudInventories
  )
}

/**
 * Returns null when no record exists for the inventory. A stored record with a different target
 * fails the check, so a second choice cannot replace the first.
 */
private fun Store.discardRecord(target: LocalDiscardTarget): LocalDiscardRecord? {
  target.validate()
  return metadata("discard:${target.inventoryId}")?.let { stored ->
    LocalDiscardCodec.decode(stored).also { record ->
      check(record.target == target) {
        "Resume the original local discard choice."
      }
    }
  }
}

fun Store.localDiscardComplete(target: LocalDiscardTarget): Boolean = synchronized(this) {
  discardRecord(target)?.complete == true
}

/**
 * Decodes every discard record and returns the target with this attemptId; singleOrNull gives null
 * for zero matches and also for two or more.
 */
fun Store.localDiscardTarget(attemptId: String): LocalDiscardTarget? = synchronized(this) {
  require(attemptId.matches(Regex("[0-9a-f]{32}")))
  db.rawQuery(
    "SELECT key FROM local_metadata WHERE key LIKE 'discard:%' ORDER BY key", null
  ).use { cursor ->
    buildList {
      while (cursor.moveToNext()) add(cursor.getString(0))
    }
  }.map { key ->
    checkNotNull(metadata(key)).let(LocalDiscardCodec::decode).target
  }.singleOrNull { it.attemptId == attemptId }
}

// SHA-256 over the inventory's local metadata, blob roots, drafts and retained envelope.
private fun Store.localDiscardFingerprint(target: LocalDiscardTarget): String {
  // Keys are sorted so the same state always yields the same document and hash.
  val inventoryKeys = db.rawQuery(
    "SELECT key FROM local_metadata WHERE key LIKE ? OR key LIKE ? OR key LIKE ? OR key IN (?,?,?) ORDER BY key",
    arrayOf(
      "recovery:${target.inventoryId}:%", "correction:${target.inventoryId}:%",
      "add:${target.inventoryId}:%", "creation:${target.inventoryId}",
      "connection:${target.inventoryId}", "clone:${target.localPersonId}:${target.inventoryId}"
    )
  ).use { cursor ->
    buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
  }
  // Rows are ordered by all three columns to keep the fingerprint input deterministic.
  val blobs = db.rawQuery(
    "SELECT category,reference_id,blob_id FROM blob_root WHERE person_id=? AND inventory_id=? ORDER BY category,reference_id,blob_id",
    arrayOf(target.localPersonId, target.inventoryId)
  ).use { cursor ->
    buildList { while (cursor.moveToNext()) add(listOf(cursor.getString(0), cursor.getString(1), cursor.getString(2))) }
  }
  val retainedTerminalEnvelope = replicaCheckpoint(target.localPersonId, target.inventoryId).retainedEnvelope
  val drafts = drafts(target.localPersonId, target.inventoryId)
  val inventoryState = inventoryKeys.associateWith { checkNotNull(metadata(it)) }
  val document = LocalDiscardCodec.fingerprintDocument(retainedTerminalEnvelope, drafts, inventoryState, blobs)
  // Masking with 0xff turns a signed byte such as -1 into "ff", so the 32-byte digest becomes 64
  // hex characters.
  return MessageDigest.getInstance("SHA-256").digest(Wire.canonical(document))
    .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

fun Store.prepareLocalDiscard(target: LocalDiscardTarget) = synchronized(this) {
  transaction {
    target.validate()
    // A record already holding this attemptId must have exactly this target.
    localDiscardTarget(target.attemptId)?.let {
      check(it == target) { "Resume the original local discard choice." }
    }
    // A matching record means prepare already ran, so it returns without taking a new fingerprint.
    if (discardRecord(target) != null) return@transaction
    requireCloudPersonAvailable(target.cloudPersonId)
    check(inventoryMode(target.localPersonId, target.inventoryId) == "local") {
      "Only the chosen local Inventory can be discarded."
    }
    if (target.emptyOnly) {
      check(!hasConnectionContent(target.localPersonId, target.inventoryId)) {
        "Local work was added. Review the connection choice before continuing."
      }
    }
    check(metadata("connection:${target.inventoryId}") == null) {
      "Resume the Inventory connection already in progress."
    }
    // The record starts with the attemptId as its only confirmation and is not complete.
    saveMetadata(
      "discard:${target.inventoryId}",
      LocalDiscardCodec.encode(
        LocalDiscardRecord(target, localDiscardFingerprint(target), listOf(target.attemptId), false)
      )
    )
    hit(Store.Boundary.DraftWritten)
  }
  // Runs after the transaction returns, including after the early return above.
  hit(Store.Boundary.DraftCommitted)
}

fun Store.cancelLocalDiscard(target: LocalDiscardTarget) = synchronized(this) {
  transaction {
    // With no record, cancel does nothing; a completed record cannot be cancelled.
    val record = discardRecord(target) ?: return@transaction
    check(!record.complete) { "This local Inventory has already been discarded." }
    db.execSQL("DELETE FROM local_metadata WHERE key=?", arrayOf("discard:${target.inventoryId}"))
  }
}

fun Store.reconfirmLocalDiscard(target: LocalDiscardTarget, confirmationId: String) = synchronized(this) {
  transaction {
    require(confirmationId.matches(Regex("[0-9a-f]{32}")))
    val record = checkNotNull(discardRecord(target)) { "Confirm the original discard choice first." }
    check(!record.complete); requireCloudPersonAvailable(target.cloudPersonId)
    // A repeated confirmationId returns early and keeps the old fingerprint.
    if (confirmationId in record.confirmationIds) return@transaction
    check(inventoryMode(target.localPersonId, target.inventoryId) == "local")
    check(metadata("connection:${target.inventoryId}") == null) {
      "Resume the Inventory connection already in progress."
    }
    // The new fingerprint becomes what completion compares against.
    saveMetadata(
      "discard:${target.inventoryId}",
      LocalDiscardCodec.encode(record.copy(
        fingerprint = localDiscardFingerprint(target), confirmationIds = record.confirmationIds + confirmationId
      ))
    )
    hit(Store.Boundary.DraftWritten)
  }
  hit(Store.Boundary.DraftCommitted)
}

fun Store.completeLocalDiscard(target: LocalDiscardTarget) = synchronized(this) {
  transaction {
    val record = checkNotNull(discardRecord(target)) { "Confirm the local discard choice first." }
    requireCloudPersonAvailable(target.cloudPersonId)
    // A completed record returns before the state checks, so repeat calls change nothing.
    if (record.complete) return@transaction
    check(inventoryMode(target.localPersonId, target.inventoryId) == "local") {
      "This Inventory is no longer local-only."
    }
    // Any change since the last prepare or reconfirm throws, leaving the record in place.
    if (record.fingerprint != localDiscardFingerprint(target)) throw LocalDiscardChanged()
    for (cloudId in target.cloudInventories) {
      check(
        inventoryMode(target.cloudPersonId, cloudId) == "cloud" &&
          !pendingCloudCreation(target.cloudPersonId, cloudId)
      ) {
        "Download the existing cloud Inventories before discarding local data."
      }
      check(pendingSyncProgress(target.cloudPersonId, cloudId) == null) {
        "Resolve the retained cloud history before discarding local data."
      }
    }
    // Removal and marking the record complete commit together in one transaction.
    removeInventory(target.localPersonId, target.inventoryId)
    hit(Store.Boundary.StateWritten)
    saveMetadata(
      "discard:${target.inventoryId}",
      LocalDiscardCodec.encode(record.copy(complete = true))
    )
    hit(Store.Boundary.JournalWritten)
  }
  hit(Store.Boundary.Committed)
}
