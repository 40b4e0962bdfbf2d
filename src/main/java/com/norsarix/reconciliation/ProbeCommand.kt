/*
 * Defines a closed set of immutable command values, each bundling the arguments for one probe
 * operation, mostly a JSON state object plus item, kind or setup identifiers. Because the
 * interface is sealed, a when expression over ProbeCommand can be checked exhaustively, so adding
 * a variant makes every such when fail to compile until it handles it. Variants that hold a Result
 * let a failure in producing their payload travel inside the command instead of being thrown where
 * the command is built.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal sealed interface ProbeCommand {
    data class Encoding(
        val source: String,
    ) : ProbeCommand

    data class Reconcile(
        val request: JsonElement,
    ) : ProbeCommand

    data class SetupCustomize(
        val request: Result<SetupCustomization>,
    ) : ProbeCommand

    data class SetupStarter(
        val request: Result<StarterSetupRequest>,
    ) : ProbeCommand

    data class DeleteReview(
        val state: JsonObject,
        val itemId: String,
    ) : ProbeCommand

    data class Promotion(
        val state: JsonObject,
        val itemId: String,
        val detailId: String,
    ) : ProbeCommand

    /**
     * Each inner list is one batch of JSON elements; the outer list keeps batch order, and either
     * level may be empty since nothing here checks sizes.
     */
    data class Timeline(
        val checkpoint: ProbeTimelineCheckpoint,
        val batches: List<List<JsonElement>>,
    ) : ProbeCommand

    /**
     * Both id lists are stored exactly as given, so empty lists and duplicate ids reach the
     * handler unfiltered.
     */
    data class Search(
        val state: JsonObject,
        val query: String,
        val kindIds: List<String>,
        val ownerIds: List<String>,
    ) : ProbeCommand

    data class Details(
        val state: JsonObject,
        val itemId: String,
    ) : ProbeCommand

    data class SetupExtract(
        val state: Result<JsonObject>,
    ) : ProbeCommand

    /**
     * Any Int is accepted for places, including zero and negatives; no range check happens at
     * construction.
     */
    data class Convert(
        val value: JsonObject,
        val target: String,
        val places: Int,
    ) : ProbeCommand

    data class CorrectionFilingProjection(
        val state: JsonObject,
        val setup: JsonObject,
        val choices: JsonArray,
        val itemId: String,
    ) : ProbeCommand

    data class CorrectionProposal(
        val state: JsonObject,
        val itemId: String,
        val setup: JsonObject,
        val kindId: String,
    ) : ProbeCommand

    /**
     * The map holds at most one entry per key.
     */
    data class CorrectionProposalAll(
        val state: JsonObject,
        val setup: JsonObject,
        val assignments: Map<String, String>,
    ) : ProbeCommand

    data class MoveOptions(
        val state: JsonObject,
        val itemIds: List<String>,
    ) : ProbeCommand

    data class SetupAssign(
        val request: Result<SetupAssignment>,
    ) : ProbeCommand

    data class PresetChange(
        val input: Result<PresetChangeInput>,
    ) : ProbeCommand

    data class RelatedLocations(
        val state: JsonObject,
        val itemId: String,
        val kindId: String,
    ) : ProbeCommand

    data class Relationships(
        val state: JsonObject,
        val itemId: String,
    ) : ProbeCommand

    data class RelationshipOptions(
        val state: JsonObject,
        val itemId: String,
        val relation: String,
    ) : ProbeCommand
}
