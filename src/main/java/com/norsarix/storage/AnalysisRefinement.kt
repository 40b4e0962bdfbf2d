/*
 * Moves an analysis draft's refinement through its lifecycle: begin stores a Pending document,
 * record marks it Ready or NeedsAttention, use turns a Ready result into new items and history,
 * and keep discards it. Each function locks the store, runs in one transaction, re-reads the draft
 * and writes back a modified copy. Refinement text can only be saved while no refinement awaits
 * review.
 */
package com.norsarix.storage

import com.google.gson.JsonObject

fun Store.retainAnalysisRefinementText(person: String, inv: String, group: String, text: String): Unit = synchronized(this) { transaction {
    val draft = analysisDraft(person, inv, group); check(draft.action == AnalysisAction.Analyze && draft.status == AnalysisStatus.Ready)
    // Text is blocked while a refinement exists in any status other than Applied.
    check(draft.refinement?.status.let { it == null || it == AnalysisRefinementStatus.Applied }) { "Finish reviewing the current refinement first." }
    persistAnalysisDraft(inv, group, draft.copy(refinementText = text, optionalFields = draft.optionalFields + AnalysisOptionalField.RefinementText)); hit(Store.Boundary.DraftWritten) } }
/**
 * Decodes the JSON request with AnalysisDraftCodec and delegates to the typed overload.
 */
fun Store.beginAnalysisRefinement(person: String, inv: String, group: String, request: JsonObject) =
    beginAnalysisRefinement(person, inv, group, AnalysisDraftCodec.refinementRequest(request))
fun Store.beginAnalysisRefinement(person: String, inv: String, group: String, request: AnalysisRefinementRequest) = synchronized(this) { transaction {
    // The message must be non-blank and at most 16 KiB once encoded as UTF-8.
    val draft = analysisDraft(person, inv, group); check(draft.action == AnalysisAction.Analyze && draft.status == AnalysisStatus.Ready && request.message.isNotBlank() && request.message.toByteArray().size <= 16_384)
    // An unapplied refinement is returned again for an identical request, so retries do not create
    // duplicates; a different request fails until it is applied or dropped with
    // keepAnalysisSuggestions.
    val existing = draft.refinement; if (existing != null && existing.status != AnalysisRefinementStatus.Applied) { check(existing.request == request) { "Review the retained refinement before starting another." }; return@transaction existing }
    // Stores the inventory's current setup in the new document alongside the request.
    AnalysisRefinementDocument(Store.id(), request, AnalysisRefinementStatus.Pending, null, null, inventorySnapshot(person, inv).setup)
        .also { persistAnalysisDraft(inv, group, draft.copy(refinement = it, optionalFields = draft.optionalFields + AnalysisOptionalField.Refinement)); hit(Store.Boundary.DraftWritten) } } }
fun Store.recordAnalysisRefinement(person: String, inv: String, group: String, id: String, result: String?, error: String? = null): Unit = synchronized(this) { transaction {
    // Matching the id rejects a result for a refinement that was since discarded or replaced by a
    // new begin.
    val draft = analysisDraft(person, inv, group); val refinement = checkNotNull(draft.refinement) { "This refinement was discarded." }; check(refinement.id == id) { "This refinement was replaced." }
    // Any status other than Ready or Applied takes the outcome: a null result gives
    // NeedsAttention, otherwise Ready with the JSON stored. Once Ready or Applied, a repeated call
    // with a result must match the stored JSON, and a null result changes nothing.
    if (refinement.status != AnalysisRefinementStatus.Ready && refinement.status != AnalysisRefinementStatus.Applied) { persistAnalysisDraft(inv, group, draft.copy(refinement = refinement.copy(status = if (result == null) AnalysisRefinementStatus.NeedsAttention else AnalysisRefinementStatus.Ready, resultJson = result, error = error))); hit(Store.Boundary.DraftWritten); return@transaction } else if (result != null) check(refinement.resultJson == result) { "Check failed." } } }
fun Store.useAnalysisRefinement(person: String, inv: String, group: String, id: String, proposals: List<AnalysisProposal>) { synchronized(this) { transaction {
    val draft = analysisDraft(person, inv, group); val refinement = checkNotNull(draft.refinement); check(refinement.id == id) { "This refinement was replaced." }
    // Applying twice is a no-op, though DraftCommitted is still signalled after the transaction.
    if (refinement.status == AnalysisRefinementStatus.Applied) return@transaction; check(refinement.status == AnalysisRefinementStatus.Ready) { "Wait for the refinement before replacing suggestions." }
    // Items are created from the proposals, then every unresolved item listed for the group is
    // skipped.
    val subjects = createAnalysisItems(person, inv, proposals); analysisItems(person, inv, group).filterNot { it.isResolved }.forEach { skipAddDraft(person, inv, it.item.id) }
    val appliedTurns = listOf(AnalysisTurn(AnalysisTurnRole.User, refinement.request.message), AnalysisTurn(AnalysisTurnRole.Assistant, checkNotNull(refinement.resultJson)))
    // History is capped: with 30 turns, the last 26 are kept and the two applied turns added,
    // giving 28.
    val retained = (draft.history.takeLast(26) + appliedTurns)
    // New handles are appended, refinement text is cleared, the refinement is marked Applied and
    // the touched optional fields are added.
    persistAnalysisDraft(inv, group, draft.copy(itemHandles = checkNotNull(draft.itemHandles) + subjects, refinementText = "", refinement = refinement.copy(status = AnalysisRefinementStatus.Applied), history = retained, optionalFields = draft.optionalFields + setOf(AnalysisOptionalField.Items, AnalysisOptionalField.History, AnalysisOptionalField.RefinementText, AnalysisOptionalField.Refinement)))
    hit(Store.Boundary.DraftWritten) }; hit(Store.Boundary.DraftCommitted) } }
fun Store.keepAnalysisSuggestions(person: String, inv: String, group: String): Unit = synchronized(this) { transaction {
    // Drops the refinement whatever its status and removes its optional field, leaving items and
    // history unchanged.
    val draft = analysisDraft(person, inv, group); persistAnalysisDraft(inv, group, draft.copy(refinement = null, optionalFields = draft.optionalFields - AnalysisOptionalField.Refinement)); hit(Store.Boundary.DraftWritten) } }
