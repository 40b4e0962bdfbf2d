/*
 * Turns a decoded request object into a typed probe command and builds the response objects the
 * probe writes back. decode reads the mode, which defaults to reconcile, picks the command by
 * mode, and reads that mode's fields from the input element using the key constants at the end of
 * the object. Preset and setup modes wrap their reading in captured, so their validation failures
 * travel inside the command as a failed Result. The canonical, malformed and timeline builders
 * produce the reply objects.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal object ProbeRequestCodec {
    fun decode(value: JsonElement): ProbeCommand {
        val request = obj(value)
        val input = get(value, INPUT)
        // A request with no mode key is treated as reconcile, so {"input": …} alone decodes to
        // ProbeCommand.Reconcile.
        val mode = request[MODE]?.let(::text) ?: ProbeMode.Reconcile.wireName
        return when (ProbeMode.fromWire(mode)) {
            // Reconcile takes the input element as it is, unlike the other modes, which read named
            // fields from it.
            ProbeMode.Reconcile -> ProbeCommand.Reconcile(input)
            ProbeMode.CorrectionPropose -> ProbeCommand.CorrectionProposal(
                state = obj(get(input, STATE)),
                itemId = text(get(input, ITEM_ID)),
                setup = obj(get(input, SETUP)),
                kindId = text(get(input, KIND_ID)),
            )
            ProbeMode.CorrectionFiling -> ProbeCommand.CorrectionFilingProjection(
                state = obj(get(input, STATE)),
                setup = obj(get(input, SETUP)),
                choices = arr(get(input, CHOICES)),
                itemId = text(get(input, ITEM_ID)),
            )
            ProbeMode.CorrectionProposeAll -> ProbeCommand.CorrectionProposalAll(
                state = obj(get(input, STATE)),
                setup = obj(get(input, SETUP)),
                assignments = obj(get(input, ASSIGNMENTS)).entrySet().associate { (key, item) -> key to text(item) },
            )
            ProbeMode.RelationshipOptions -> ProbeCommand.RelationshipOptions(
                state = obj(get(input, STATE)),
                itemId = text(get(input, ITEM_ID)),
                relation = text(get(input, RELATION)),
            )
            ProbeMode.RelatedLocations -> ProbeCommand.RelatedLocations(
                state = obj(get(input, STATE)),
                itemId = text(get(input, ITEM_ID)),
                kindId = text(get(input, KIND_ID)),
            )
            ProbeMode.Relationships -> ProbeCommand.Relationships(
                state = obj(get(input, STATE)),
                itemId = text(get(input, ITEM_ID)),
            )
            ProbeMode.DeleteReview -> ProbeCommand.DeleteReview(
                state = obj(get(input, STATE)),
                itemId = text(get(input, ITEM_ID)),
            )
            ProbeMode.MoveOptions -> ProbeCommand.MoveOptions(
                state = obj(get(input, STATE)),
                itemIds = arr(get(input, ITEM_IDS)).map(::text),
            )
            ProbeMode.Search -> ProbeCommand.Search(
                state = obj(get(input, STATE)),
                query = text(get(input, QUERY)),
                kindIds = arr(get(input, KIND_IDS)).map(::text),
                ownerIds = arr(get(input, OWNER_IDS)).map(::text),
            )
            // Preset and setup commands carry a Result, so an Invalid thrown while reading them
            // becomes a failed Result inside the command and is not thrown out of decode.
            ProbeMode.PresetChange -> ProbeCommand.PresetChange(
                captured {
                    PresetChangeInput(
                        request = PresetCodec.request(get(input, REQUEST)),
                        current = get(input, CURRENT).takeUnless { it.isJsonNull }?.let(PresetCodec::record),
                    )
                },
            )
            ProbeMode.SetupStarter -> ProbeCommand.SetupStarter(captured { SetupRequestCodec.starter(input) })
            ProbeMode.SetupAssign -> ProbeCommand.SetupAssign(captured { SetupRequestCodec.assignment(input) })
            // Extraction only requires the input to be an object; its contents are passed on
            // without further reading here.
            ProbeMode.SetupExtract -> ProbeCommand.SetupExtract(captured { obj(input) })
            ProbeMode.SetupCustomize -> ProbeCommand.SetupCustomize(captured { SetupRequestCodec.customization(input) })
            ProbeMode.Promotion -> ProbeCommand.Promotion(
                state = obj(get(input, STATE)),
                itemId = text(get(input, ITEM_ID)),
                detailId = text(get(input, DETAIL_ID)),
            )
            ProbeMode.Details -> ProbeCommand.Details(
                state = obj(get(input, STATE)),
                itemId = text(get(input, ITEM_ID)),
            )
            ProbeMode.Convert -> ProbeCommand.Convert(
                value = obj(get(input, VALUE)),
                target = text(get(input, TARGET)),
                places = get(input, PLACES).asInt,
            )
            ProbeMode.Encoding -> ProbeCommand.Encoding(
                source = text(input),
            )
            ProbeMode.Timeline -> {
                // The checkpoint is deep-copied before use, so the retained object is detached
                // from the request tree; operations is read from that copy.
                val checkpoint = obj(get(input, CHECKPOINT).deepCopy())
                ProbeCommand.Timeline(
                    checkpoint = ProbeTimelineCheckpoint(
                        retained = checkpoint,
                        operations = arr(checkpoint[OPERATIONS]),
                    ),
                    batches = arr(get(input, BATCHES)).map { batch -> arr(batch).toList() },
                )
            }
        }
    }

    /**
     * The reply is a single-field object whose canonical member holds the given string.
     */
    fun canonical(value: String): JsonObject = document(CANONICAL to JsonPrimitive(value))

    /**
     * Builds the fixed reply {"status": "malformed"}.
     */
    fun malformed(): JsonObject = document(STATUS to JsonPrimitive(MALFORMED))

    fun timeline(
        steps: List<ReconciliationResult>,
        checkpoint: ProbeTimelineCheckpoint,
    ): JsonObject = document(
        STEPS to JsonArray().also { array ->
            steps.forEach { result -> array.add(ReconciliationResultCodec.encode(result)) }
        },
        CHECKPOINT to checkpoint.toWire(),
    )

    // Only Invalid failures become a failed Result; other exceptions propagate.
    private inline fun <A> captured(read: () -> A): Result<A> =
        try {
            Result.success(read())
        } catch (failure: Invalid) {
            Result.failure(failure)
        }

    /**
     * JSON keys read from requests; renaming one changes which field decode reads.
     */
    private const val INPUT = "input"
    private const val MODE = "mode"
    private const val REQUEST = "request"
    private const val CURRENT = "current"
    private const val STATE = "state"
    private const val ITEM_ID = "item_id"
    private const val SETUP = "setup"
    private const val KIND_ID = "kind_id"
    private const val CHOICES = "choices"
    private const val ASSIGNMENTS = "assignments"
    private const val RELATION = "relation"
    private const val ITEM_IDS = "item_ids"
    private const val QUERY = "query"
    private const val KIND_IDS = "kind_ids"
    private const val OWNER_IDS = "owner_ids"
    private const val DETAIL_ID = "detail_id"
    private const val VALUE = "value"
    private const val TARGET = "target"
    private const val PLACES = "places"
    private const val CHECKPOINT = "checkpoint"
    private const val OPERATIONS = "operations"
    private const val BATCHES = "batches"
    private const val STEPS = "steps"

    const val COMMITTED_DELETED = "committed_deleted"
    /**
     * Keys and the status value used in the reply objects built above.
     */
    private const val CANONICAL = "canonical"
    private const val STATUS = "status"
    private const val MALFORMED = "malformed"
}
