/*
 * Routes each probe command to the domain call it names and encodes that call's result as JSON, so
 * every command yields a JsonElement. Most branches only evaluate and encode. The preset and setup
 * branches first unwrap their input with getOrThrow and turn an Invalid into an "invalid" outcome.
 * Encoding turns malformed wire text into a malformed response. Timeline feeds batches through a
 * shared checkpoint in order, so each evaluation sees the deletions committed by the batches
 * before it.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import kotlin.text.Charsets

internal object ProbeRunner {
    /**
     * The when is exhaustive over the command's variants, so adding a variant without a branch
     * here stops the build instead of falling through at run time.
     */
    fun run(command: ProbeCommand): JsonElement = when (command) {
        is ProbeCommand.Reconcile -> ReconciliationResultCodec.encode(Reconciliation.evaluate(command.request))
        is ProbeCommand.CorrectionProposal -> CorrectionProjectionCodec.proposal(
            Correction.propose(
                state = command.state,
                itemId = command.itemId,
                setup = command.setup,
                kindId = command.kindId,
            ),
        )
        is ProbeCommand.CorrectionFilingProjection -> CorrectionProjectionCodec.filing(
            Correction.filing(
                state = command.state,
                setup = command.setup,
                choices = command.choices,
                itemId = command.itemId,
            ),
        )
        is ProbeCommand.CorrectionProposalAll -> CorrectionProjectionCodec.proposals(
            Correction.proposeAll(command.state, command.setup, command.assignments),
        )
        is ProbeCommand.RelationshipOptions -> RelationshipProjectionCodec.options(
            Relationships.options(command.state, command.itemId, command.relation),
        )
        is ProbeCommand.RelatedLocations -> InventoryProjectionCodec.relatedLocations(
            Locations.forNewItem(command.state, command.itemId, command.kindId),
        )
        is ProbeCommand.Relationships -> RelationshipProjectionCodec.projection(
            Relationships.project(command.state, command.itemId),
        )
        is ProbeCommand.DeleteReview -> InventoryProjectionCodec.deletion(
            Deletion.review(command.state, command.itemId),
        )
        is ProbeCommand.MoveOptions -> InventoryProjectionCodec.moveOptions(
            Locations.moves(command.state, command.itemIds),
        )
        is ProbeCommand.Search -> InventoryProjectionCodec.search(
            Search.project(command.state, command.query, command.kindIds, command.ownerIds),
        )
        is ProbeCommand.PresetChange -> invalidResult {
            // getOrThrow raises a failed input inside invalidResult, so an Invalid failure becomes
            // an outcome; any other exception escapes run.
            val input = command.input.getOrThrow()
            PresetCodec.encode(PresetLibrary.apply(input.current, input.request))
        }
        is ProbeCommand.SetupStarter -> invalidResult {
            // also runs Setups.validate on the wire form and still returns that same form, so a
            // validation Invalid is reported instead of a half-checked setup.
            Setups.starter(command.request.getOrThrow()).toWire().also(Setups::validate)
        }
        is ProbeCommand.SetupAssign -> invalidResult {
            Setups.assign(command.request.getOrThrow()).toWire().also(Setups::validate)
        }
        is ProbeCommand.SetupExtract -> invalidResult { Setups.extract(command.state.getOrThrow()) }
        is ProbeCommand.SetupCustomize -> invalidResult {
            Setups.customize(command.request.getOrThrow()).toWire().also(Setups::validate)
        }
        is ProbeCommand.Promotion -> DetailProjectionCodec.candidates(
            Details.promotionCandidates(command.state, command.itemId, command.detailId),
        )
        is ProbeCommand.Details -> DetailProjectionCodec.rows(
            Details.project(command.state, command.itemId),
        )
        is ProbeCommand.Convert -> DetailValues.convert(command.value, command.target, command.places)
        is ProbeCommand.Encoding -> encoding(command.source)
        is ProbeCommand.Timeline -> timeline(command)
    }

    /**
     * Only Invalid is caught and is reduced to its code under the "invalid" outcome; every other
     * exception passes through unchanged.
     */
    private fun invalidResult(action: () -> JsonElement): JsonElement = try {
        action()
    } catch (invalid: Invalid) {
        outcome("invalid", invalid.code)
    }

    /**
     * Decodes the source and re-encodes it canonically as UTF-8 text. An IllegalArgumentException
     * or IOException from either step yields the malformed response, while other exceptions
     * propagate.
     */
    private fun encoding(source: String): JsonObject = try {
        val snapshot = Wire.decode(source)
        ProbeRequestCodec.canonical(String(Wire.canonical(snapshot), Charsets.UTF_8))
    } catch (invalid: IllegalArgumentException) {
        ProbeRequestCodec.malformed()
    } catch (invalid: IOException) {
        ProbeRequestCodec.malformed()
    }

    /**
     * For each batch in order, the loop appends the batch, evaluates the whole checkpoint and
     * records the result, so the list holds one result per batch, including results that were not
     * Evaluated. With no batches, the list is empty and the checkpoint is encoded as given.
     */
    private fun timeline(command: ProbeCommand.Timeline): JsonObject {
        val results = mutableListOf<ReconciliationResult>()
        for (batch in command.batches) {
            command.checkpoint.append(batch)
            val result = command.checkpoint.evaluate()
            results += result
            // Deletions are committed only after an Evaluated result, so another status leaves the
            // previous committed set in place for the next batch.
            if (result.status == ReconciliationStatus.Evaluated) {
                command.checkpoint.commitDeleted(result.deletedIds)
            }
        }
        return ProbeRequestCodec.timeline(results, command.checkpoint)
    }
}
