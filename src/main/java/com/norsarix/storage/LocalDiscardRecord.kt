/*
 * Stored state of one discard, saved under its inventory's key.
 */
package com.norsarix.storage

data class LocalDiscardRecord(
  val target: LocalDiscardTarget,
  val fingerprint: String,
  val confirmationIds: List<String>,
  val complete: Boolean
)
