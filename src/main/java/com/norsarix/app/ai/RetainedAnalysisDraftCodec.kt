/*
 * Rebuilds RetainedAnalysisDraft values from either typed storage documents or raw Gson JSON
 * trees. The typed path maps storage enums one-to-one onto AI-side enums and re-parses any stored
 * result JSON. The JSON path checks every object against fixed key sets, enforces value types,
 * 32-hex identities and decodable base64 images, and throws IllegalArgumentException on the first
 * mismatch. Nested refinements go through the matching decodeRefinement overload on both paths.
 * The key constants and sets at the bottom define which fields each object may carry.
 */
package com.norsarix.app.ai

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norsarix.reconciliation.Setup
import com.norsarix.reconciliation.Setups
import com.norsarix.storage.AnalysisAction
import com.norsarix.storage.AnalysisDraftDocument
import com.norsarix.storage.AnalysisRefinementDocument
import com.norsarix.storage.AnalysisRefinementStatus
import com.norsarix.storage.AnalysisStatus
import com.norsarix.storage.AnalysisTurn
import com.norsarix.storage.AnalysisTurnRole
import java.util.Base64

object RetainedAnalysisDraftCodec {
  /**
   * Typed path, with no key or identity checks; only the optional source image is base64-decoded
   * here, so an undecodable one still throws.
   */
  fun decode(value: AnalysisDraftDocument): RetainedAnalysisDraft {
    val action = when (value.action) {
      AnalysisAction.Analyze -> AiAction.Analyze
      AnalysisAction.Placement -> AiAction.Placement
    }
    val request = AiRequest(
      imageBase64 = value.request.imageBase64,
      parentId = value.request.parentId
    )
    val status = when (value.status) {
      AnalysisStatus.Pending -> RetainedAnalysisStatus.Pending
      AnalysisStatus.Ready -> RetainedAnalysisStatus.Ready
      AnalysisStatus.NeedsAttention -> RetainedAnalysisStatus.NeedsAttention
    }
    return RetainedAnalysisDraft(
      action = action,
      request = request,
      status = status,
      prepared = value.prepared,
      result = value.resultJson?.let {
        // Picks the result parser from the stored action, so a Placement draft's result_json is
        // parsed as a placement result and anything else as an analysis.
        val resultAction = if (value.action == AnalysisAction.Placement) AiAction.Placement else AiAction.Analyze
        AiHttpCodec.decodeResult(resultAction, it.toByteArray(Charsets.UTF_8))
      },
      error = value.error,
      sourceSetup = value.sourceSetup,
      sourceImageBytes = value.sourceImageBase64?.let(::validImage),
      itemHandles = value.itemHandles,
      batchId = value.batchId,
      firstOnly = value.firstOnly,
      refinementText = value.refinementText,
      refinement = value.refinement?.let(::decodeRefinement),
      history = value.history.map {
        // Every role other than User is treated as Assistant.
        AiTurn(if (it.role == AnalysisTurnRole.User) AiRole.User else AiRole.Assistant, it.content)
      }
    )
  }

  /**
   * JSON path: required keys must be present even when their value is JSON null, while absent
   * optional keys fall back to defaults below.
   */
  fun decode(value: JsonElement): RetainedAnalysisDraft {
    val fields = record(value, REQUIRED, OPTIONAL, "retained analysis")
    val action = AiHttpCodec.storedAction(fields.field("action").text())
    // storedAction can name actions a draft cannot hold, such as Refine, so only Analyze and
    // Placement get through.
    require(action == AiAction.Analyze || action == AiAction.Placement) { "Invalid retained analysis action" }
    val request = AiHttpCodec.decodeRequest(
      record(fields.field("request"), INITIAL_REQUEST, context = "retained analysis request")
    )
    // The decoded bytes are discarded; the call exists to reject a request image that is not valid
    // base64.
    validImage(request.imageBase64)
    val status = fields.field("status").text().let {
      when (it) {
        "pending" -> RetainedAnalysisStatus.Pending
        "ready" -> RetainedAnalysisStatus.Ready
        "needs_attention" -> RetainedAnalysisStatus.NeedsAttention
        else -> invalid("retained analysis status")
      }
    }
    // Parsed with the action read above; JSON null gives a null result, and a number or object
    // throws.
    val result = fields.field("result_json").nullableText()?.let {
      AiHttpCodec.decodeResult(action, it.toByteArray(Charsets.UTF_8))
    }
    // An absent key yields null, but an explicit JSON null fails text() and throws.
    val sourceImageBytes = fields["source_base64"]?.text()?.let(::validImage)
    val prepared = fields.field("prepared").flag()
    val error = fields.field("error").nullableText()
    val sourceSetup = Setups.readSetup(fields.field("source_setup").objectValue())
    // Absent optional fields default to firstOnly false, empty refinementText and empty history,
    // while itemHandles and batchId stay null; each item must pass stableId.
    return RetainedAnalysisDraft(
      action = action,
      request = request,
      status = status,
      prepared = prepared,
      result = result,
      error = error,
      sourceSetup = sourceSetup,
      sourceImageBytes = sourceImageBytes,
      itemHandles = fields["items"]?.array()?.map { it.stableId() },
      batchId = fields["batch_id"]?.text(),
      firstOnly = fields["first_only"]?.flag() ?: false,
      refinementText = fields["refine_text"]?.text() ?: "",
      refinement = fields["refinement"]?.let(::decodeRefinement),
      history = fields["history"]?.array()?.let(AiHttpCodec::decodeTurns).orEmpty()
    )
  }

  /**
   * A refinement object has no optional keys, so all six REFINEMENT_FIELDS must appear.
   */
  fun decodeRefinement(value: JsonElement): RetainedAnalysisRefinement {
    val fields = record(value, REFINEMENT_FIELDS, context = "retained refinement")
    val request = AiHttpCodec.decodeRequest(
      record(fields.field("request"), REFINEMENT_REQUEST, context = "retained refinement request")
    )
    validImage(request.imageBase64)
    val result = fields.field("result_json").nullableText()?.let {
      // A refine result that parses as anything other than Suggestions is rejected as invalid.
      AiHttpCodec.decodeResult(AiAction.Refine, it.toByteArray(Charsets.UTF_8)) as? AiResult.Suggestions
        ?: invalid("retained refinement result")
    }
    return RetainedAnalysisRefinement(
      id = fields.field("id").stableId(),
      request = request,
      status = fields.field("status").text().let {
        // Refinements add an "applied" status that drafts do not have.
        when (it) {
          "pending" -> RetainedRefinementStatus.Pending
          "ready" -> RetainedRefinementStatus.Ready
          "needs_attention" -> RetainedRefinementStatus.NeedsAttention
          "applied" -> RetainedRefinementStatus.Applied
          else -> invalid("retained refinement status")
        }
      },
      result = result,
      error = fields.field("error").nullableText(),
      sourceSetup = Setups.readSetup(fields.field("source_setup").objectValue())
    )
  }

  /**
   * Typed refinement path; its request also carries the prior conversation turns and the follow-up
   * message.
   */
  fun decodeRefinement(value: AnalysisRefinementDocument): RetainedAnalysisRefinement =
    RetainedAnalysisRefinement(
      id = value.id,
      request = AiRequest(
        imageBase64 = value.request.imageBase64,
        parentId = value.request.parentId,
        history = value.request.history.map {
          AiTurn(if (it.role == AnalysisTurnRole.User) AiRole.User else AiRole.Assistant, it.content)
        },
        message = value.request.message
      ),
      status = when (value.status) {
        AnalysisRefinementStatus.Pending -> RetainedRefinementStatus.Pending
        AnalysisRefinementStatus.Ready -> RetainedRefinementStatus.Ready
        AnalysisRefinementStatus.NeedsAttention -> RetainedRefinementStatus.NeedsAttention
        AnalysisRefinementStatus.Applied -> RetainedRefinementStatus.Applied
      },
      result = value.resultJson?.let {
        // An unchecked cast, so a non-Suggestions result throws ClassCastException here rather
        // than IllegalArgumentException.
        AiHttpCodec.decodeResult(AiAction.Refine, it.toByteArray(Charsets.UTF_8)) as AiResult.Suggestions
      },
      error = value.error,
      sourceSetup = value.sourceSetup
    )

  // Rejects objects that lack a required key or carry a key outside required and optional.
  private fun record(
    element: JsonElement,
    required: Set<String>,
    optional: Set<String> = emptySet(),
    context: String
  ): JsonObject {
    // A non-object fails before any key check.
    val value = element.objectValue()
    // For example, a draft with all seven required keys plus "items" passes, adding an unknown
    // "foo" fails, and dropping "error" fails.
    require(value.keySet().containsAll(required) && value.keySet().all { it in required || it in optional }) {
      "Invalid $context fields"
    }
    return value
  }

  /**
   * A key holding JSON null is returned as JsonNull rather than throwing; only an absent key
   * throws.
   */
  private fun JsonObject.field(name: String): JsonElement = this[name] ?: throw IllegalArgumentException("Missing retained analysis field")
  private fun JsonElement.objectValue(): JsonObject = if (isJsonObject) asJsonObject else invalid("retained analysis object")
  private fun JsonElement.array(): JsonArray = if (isJsonArray) asJsonArray else invalid("retained analysis array")

  private fun JsonElement.text(): String =
    if (isJsonPrimitive && asJsonPrimitive.isString) asString else invalid("retained analysis text")

  /**
   * Maps JSON null to null and otherwise demands a string, so numbers and booleans throw.
   */
  private fun JsonElement.nullableText(): String? = if (isJsonNull) null else text()
  /**
   * Accepts only true or false literals, not strings like "true".
   */
  private fun JsonElement.flag(): Boolean = if (isJsonPrimitive && asJsonPrimitive.isBoolean) asBoolean else invalid("retained analysis flag")

  /**
   * Requires exactly 32 lowercase hex characters, so a 32-character uppercase or dashed UUID form
   * is rejected.
   */
  private fun JsonElement.stableId(): String =
    text().also { require(it.matches(Regex("[0-9a-f]{32}"))) { "Invalid retained analysis identity" } }

  /**
   * Uses the basic Base64 alphabet, so URL-safe characters or embedded line breaks fail; the
   * decoder's IllegalArgumentException is rethrown with a uniform message.
   */
  private fun validImage(value: String): ByteArray =
    try { Base64.getDecoder().decode(value) } catch (e: IllegalArgumentException) { invalid("retained analysis image") }

  /**
   * Returns Nothing so it can end a when branch or elvis expression of any type.
   */
  private fun invalid(context: String): Nothing = throw IllegalArgumentException("Invalid $context")

  private const val ACTION = "action"
  private const val REQUEST = "request"
  private const val STATUS = "status"
  private const val PREPARED = "prepared"
  private const val RESULT_JSON = "result_json"
  private const val ERROR = "error"
  private const val SOURCE_SETUP = "source_setup"
  private const val SOURCE_BASE64 = "source_base64"
  private const val ITEMS = "items"
  private const val BATCH_ID = "batch_id"
  private const val FIRST_ONLY = "first_only"
  private const val REFINE_TEXT = "refine_text"
  private const val REFINEMENT = "refinement"
  private const val HISTORY = "history"
  private const val IMAGE_BASE64 = "image_base64"
  private const val PARENT_ID = "parent_id"
  private const val MESSAGE = "message"
  private const val ID = "id"
  /**
   * result_json and error are required keys even though their values may be JSON null.
   */
  private val REQUIRED = setOf(ACTION, REQUEST, STATUS, PREPARED, RESULT_JSON, ERROR, SOURCE_SETUP)
  /**
   * Keys a draft may omit; decode supplies defaults for them.
   */
  private val OPTIONAL = setOf(SOURCE_BASE64, ITEMS, BATCH_ID, FIRST_ONLY, REFINE_TEXT, REFINEMENT, HISTORY)
  /**
   * The initial request accepts only the image and parent id, with no history or message.
   */
  private val INITIAL_REQUEST = setOf(IMAGE_BASE64, PARENT_ID)
  /**
   * A refinement request must carry all four keys, including history and message.
   */
  private val REFINEMENT_REQUEST = setOf(IMAGE_BASE64, PARENT_ID, HISTORY, MESSAGE)
  private val REFINEMENT_FIELDS = setOf(ID, REQUEST, STATUS, RESULT_JSON, ERROR, SOURCE_SETUP)
}
