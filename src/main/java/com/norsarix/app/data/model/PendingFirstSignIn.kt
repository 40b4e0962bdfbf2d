/*
 * PendingClientWorkCodec.firstSignIn converts this value record to JSON and back; its nullable
 * fields are omitted from the JSON when null.
 */
package com.norsarix.app.data.model

import com.norsarix.identity.IdentityKey

data class PendingFirstSignIn(
  val source: String,
  val attemptId: String,
  val localPersonId: String,
  val personId: String,
  val existingPersonId: String?,
  val inventories: List<String>? = null,
  val destinationReady: Boolean = false,
  val acknowledgeSeparate: Boolean = false,
  val expectedIdentity: IdentityKey? = null,
)
