/*
 * Converts three record types (local clone, first sign-in and inventory onboarding) to and from
 * JSON strings, with one encoding and one decoding overload for each. Encoders build a Gson
 * JsonObject from the shared key constants and leave out null optional fields. Decoders parse
 * through IntegerRecordJson, pass the expected key sets to presetRecord, and read fields through
 * the private extension helpers at the bottom. Identity fields are checked against IDENTITY only
 * when decoding, so a bad value throws IllegalArgumentException on read.
 */
package com.norsarix.app.data.model

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norsarix.identity.IdentityKey

internal object PendingClientWorkCodec {
  /**
   * Matches the whole string against exactly 32 lowercase hex digits; uppercase letters, dashes or
   * a 33rd digit fail, so a dashed 36-character UUID is rejected.
   */
  private val IDENTITY = Regex("[0-9a-f]{32}")
  /**
   * Encoders and decoders share these keys, so renaming any of them changes the stored format and
   * previously saved strings no longer decode.
   */
  private const val SOURCE = "source"
  private const val ATTEMPT_ID = "attemptId"
  private const val LOCAL_PERSON_ID = "localPersonId"
  private const val PERSON_ID = "personId"
  private const val EXISTING_PERSON_ID = "existingPersonId"
  private const val INVENTORIES = "inventories"
  private const val DESTINATION_READY = "destinationReady"
  private const val ACKNOWLEDGE_SEPARATE = "acknowledgeSeparate"
  private const val EXPECTED_IDENTITY = "expectedIdentity"
  private const val ISSUER = "issuer"
  private const val SUBJECT = "subject"
  private const val INVENTORY_ID = "inventoryId"
  private const val DESTINATION_ID = "destinationId"
  private const val TRACKING_OWNER_ID = "trackingOwnerId"
  private const val CHOICE = "choice"
  private const val USING_ACTIVE_SESSION = "usingActiveSession"
  private const val EXISTING_CLOUD = "existingCloud"
  /**
   * Stored spellings of the OnboardingChoice values, kept apart from the Kotlin names so the saved
   * text stays fixed.
   */
  private const val SIGN_IN_ONLY = "SignInOnly"
  private const val CONNECT_LOCAL = "ConnectLocal"
  private const val DISCARD_LOCAL = "DiscardLocal"

  fun localClone(raw: String): PendingLocalClone {
    // Only the four keys the encoder below writes are passed to presetRecord; source is read as
    // text and each of the three ids must match IDENTITY.
    val values =
        IntegerRecordJson.decode(raw).presetRecord(setOf(SOURCE, PERSON_ID, INVENTORY_ID, DESTINATION_ID))
    return PendingLocalClone(
        source = values.string(SOURCE),
        personId = values.identity(PERSON_ID),
        inventoryId = values.identity(INVENTORY_ID),
        destinationId = values.identity(DESTINATION_ID),
    )
  }

  /**
   * Writes all four fields without checking them, so an id that fails IDENTITY still encodes but
   * makes localClone(raw) throw.
   */
  fun localClone(value: PendingLocalClone): String =
      JsonObject()
          .apply {
            addProperty(SOURCE, value.source)
            addProperty(PERSON_ID, value.personId)
            addProperty(INVENTORY_ID, value.inventoryId)
            addProperty(DESTINATION_ID, value.destinationId)
          }
          .toString()

  fun firstSignIn(raw: String): PendingFirstSignIn {
    // The second set holds the keys the encoder omits when their values are null.
    val values =
        IntegerRecordJson.decode(raw).presetRecord(
            setOf(
                SOURCE,
                ATTEMPT_ID,
                LOCAL_PERSON_ID,
                PERSON_ID,
                DESTINATION_READY,
                ACKNOWLEDGE_SEPARATE,
            ),
            setOf(EXISTING_PERSON_ID, INVENTORIES, EXPECTED_IDENTITY),
        )
    val existingPersonId = values.optionalIdentity(EXISTING_PERSON_ID)
    val inventories = values.identities(INVENTORIES)
    // An absent key and an explicit JSON null both give null; otherwise the nested object is
    // limited to issuer and subject, and both are read as text.
    val expectedIdentity =
        values
            .get(EXPECTED_IDENTITY)
            ?.takeUnless { it.isJsonNull }
            ?.presetRecord(setOf(ISSUER, SUBJECT))
            ?.let { IdentityKey(it.string(ISSUER), it.string(SUBJECT)) }
    return PendingFirstSignIn(
        source = values.string(SOURCE),
        attemptId = values.identity(ATTEMPT_ID),
        localPersonId = values.identity(LOCAL_PERSON_ID),
        personId = values.identity(PERSON_ID),
        existingPersonId = existingPersonId,
        inventories = inventories,
        destinationReady = values.boolean(DESTINATION_READY),
        acknowledgeSeparate = values.boolean(ACKNOWLEDGE_SEPARATE),
        expectedIdentity = expectedIdentity,
    )
  }

  fun firstSignIn(value: PendingFirstSignIn): String =
      JsonObject()
          .apply {
            addProperty(SOURCE, value.source)
            addProperty(ATTEMPT_ID, value.attemptId)
            addProperty(LOCAL_PERSON_ID, value.localPersonId)
            addProperty(PERSON_ID, value.personId)
            // Null optionals are left out rather than written as JSON null; a null inventories
            // omits the key, while an empty list writes [], so the stored text keeps the two
            // apart.
            value.existingPersonId?.let { addProperty(EXISTING_PERSON_ID, it) }
            value.inventories?.let { keys -> add(INVENTORIES, JsonArray().apply { keys.forEach { add(it) } }) }
            addProperty(DESTINATION_READY, value.destinationReady)
            addProperty(ACKNOWLEDGE_SEPARATE, value.acknowledgeSeparate)
            value.expectedIdentity?.let { identity ->
              add(
                  EXPECTED_IDENTITY,
                  JsonObject().apply {
                    addProperty(ISSUER, identity.issuer)
                    addProperty(SUBJECT, identity.subject)
                  },
              )
            }
          }
          .toString()

  fun onboarding(raw: String): PendingInventoryOnboarding {
    val values =
        IntegerRecordJson.decode(raw).presetRecord(
            setOf(
                SOURCE,
                ATTEMPT_ID,
                LOCAL_PERSON_ID,
                INVENTORY_ID,
                ACKNOWLEDGE_SEPARATE,
                DESTINATION_READY,
                CHOICE,
                USING_ACTIVE_SESSION,
            ),
            setOf(TRACKING_OWNER_ID, PERSON_ID, EXISTING_CLOUD),
        )
    // Unlike the top-level optionals, once existingCloud is present its personId and inventories
    // are both required, and every inventory entry must match IDENTITY.
    val existingCloud =
        values
            .get(EXISTING_CLOUD)
            ?.takeUnless { it.isJsonNull }
            ?.presetRecord(setOf(PERSON_ID, INVENTORIES))
            ?.let { cloud ->
              ExistingCloudDestination(
                  personId = cloud.identity(PERSON_ID),
                  inventories = cloud.presetField(INVENTORIES).identityArray(),
              )
            }
    return PendingInventoryOnboarding(
        source = values.string(SOURCE),
        attemptId = values.identity(ATTEMPT_ID),
        localPersonId = values.identity(LOCAL_PERSON_ID),
        inventoryId = values.identity(INVENTORY_ID),
        trackingOwnerId = values.optionalIdentity(TRACKING_OWNER_ID),
        acknowledgeSeparate = values.boolean(ACKNOWLEDGE_SEPARATE),
        personId = values.optionalIdentity(PERSON_ID),
        destinationReady = values.boolean(DESTINATION_READY),
        choice =
            when (values.string(CHOICE)) {
              // Any other stored text, including a different casing such as "signinonly", reaches
              // the else branch and throws IllegalArgumentException.
              SIGN_IN_ONLY -> OnboardingChoice.SignInOnly
              CONNECT_LOCAL -> OnboardingChoice.ConnectLocal
              DISCARD_LOCAL -> OnboardingChoice.DiscardLocal
              else -> throw IllegalArgumentException("Invalid Inventory connection choice")
            },
        existingCloud = existingCloud,
        usingActiveSession = values.boolean(USING_ACTIVE_SESSION),
    )
  }

  fun onboarding(value: PendingInventoryOnboarding): String =
      JsonObject()
          .apply {
            addProperty(SOURCE, value.source)
            addProperty(ATTEMPT_ID, value.attemptId)
            addProperty(LOCAL_PERSON_ID, value.localPersonId)
            addProperty(INVENTORY_ID, value.inventoryId)
            // Written only when non-null, which matches these keys sitting in the decoder's
            // optional key set.
            value.trackingOwnerId?.let { addProperty(TRACKING_OWNER_ID, it) }
            addProperty(ACKNOWLEDGE_SEPARATE, value.acknowledgeSeparate)
            value.personId?.let { addProperty(PERSON_ID, it) }
            addProperty(DESTINATION_READY, value.destinationReady)
            addProperty(
                CHOICE,
                when (value.choice) {
                  OnboardingChoice.SignInOnly -> SIGN_IN_ONLY
                  OnboardingChoice.ConnectLocal -> CONNECT_LOCAL
                  OnboardingChoice.DiscardLocal -> DISCARD_LOCAL
                },
            )
            value.existingCloud?.let { cloud ->
              add(
                  EXISTING_CLOUD,
                  JsonObject().apply {
                    addProperty(PERSON_ID, cloud.personId)
                    // The array is always written here, even when empty, because the decoder reads
                    // it as a required field.
                    add(INVENTORIES, JsonArray().apply { cloud.inventories.forEach { add(it) } })
                  },
              )
            }
            addProperty(USING_ACTIVE_SESSION, value.usingActiveSession)
          }
          .toString()

  /**
   * Required-field readers; presetField and presetText or presetFlag handle a missing or wrongly
   * typed value.
   */
  private fun JsonObject.string(name: String) = presetField(name).presetText()

  private fun JsonObject.boolean(name: String) = presetField(name).presetFlag()

  /**
   * Reads the field as required text, then throws IllegalArgumentException unless it is 32
   * lowercase hex digits; the message leaves out the value.
   */
  private fun JsonObject.identity(name: String): String =
      string(name).also {
        require(IDENTITY.matches(it)) { "Invalid saved identity" }
      }

  /**
   * Returns null for an absent key or JSON null; any other value is read as text and must pass the
   * same IDENTITY check.
   */
  private fun JsonObject.optionalIdentity(name: String): String? =
      get(name)?.takeUnless { it.isJsonNull }?.presetText()?.also {
        require(IDENTITY.matches(it)) { "Invalid saved identity" }
      }

  /**
   * onEach returns the list unchanged, and the first element that fails IDENTITY stops decoding
   * with an exception.
   */
  private fun JsonObject.identities(name: String): List<String>? =
      get(name)?.takeUnless { it.isJsonNull }?.presetStrings()?.onEach(::requireIdentity)

  /**
   * Used for the required inventories inside existingCloud, where there is no null case.
   */
  private fun JsonElement.identityArray(): List<String> =
      presetStrings().onEach(::requireIdentity)

  private fun requireIdentity(value: String) {
    require(IDENTITY.matches(value)) { "Invalid saved identity" }
  }
}
