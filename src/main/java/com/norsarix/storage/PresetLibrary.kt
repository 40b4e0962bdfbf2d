/*
 * Keeps each person's presets in preset_entry and a journal of save actions in preset_write, split
 * into local and cloud scopes. Local saves update the record and get a receipt at once. Cloud
 * saves stay pending in the journal, and reads lay them over the recorded cloud baseline until a
 * receipt or snapshot is accepted. Each public function locks the Store, checks the person and
 * scope, then works inside a transaction, calling hit with StateWritten, JournalWritten and, after
 * the transaction, Committed. Conflicts come from cloud journal rows whose receipt is a Conflict,
 * or whose pending request no longer applies to the baseline.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.PresetChange
import com.norsarix.reconciliation.PresetCodec
import com.norsarix.reconciliation.PresetContent
import com.norsarix.reconciliation.PresetId
import com.norsarix.reconciliation.PresetLibrary
import com.norsarix.reconciliation.PresetReceipt
import com.norsarix.reconciliation.PresetRecord
import com.norsarix.reconciliation.PresetRequest
import com.norsarix.reconciliation.PresetSnapshot
import com.norsarix.reconciliation.PresetWriteId
import com.norsarix.reconciliation.Wire

/**
 * Rejects any person value that is not exactly 32 lowercase hex characters. For the cloud scope it
 * also calls requireCloudPersonAvailable, so every public entry point fails before touching the
 * tables.
 */
private fun Store.presetScope(person: String, scope: PresetScope) {
    require(Regex("[0-9a-f]{32}").matches(person)) { "Invalid preset library." }
    if (scope == PresetScope.Cloud) requireCloudPersonAvailable(person)
}

/**
 * Returns null when no row matches; otherwise decodes the stored bytes through Wire and
 * PresetCodec.
 */
private fun Store.presetRecord(person: String, scope: PresetScope, id: PresetId): PresetRecord? =
    scalar(
        "SELECT record FROM preset_entry WHERE person_id=? AND scope=? AND preset_id=?",
        person, scope.wire, id.value,
    )?.let { PresetCodec.record(Wire.decode(it)) }

/**
 * With INSERT OR REPLACE, a row that clashes on a unique key is replaced instead of failing the
 * insert.
 */
private fun Store.putPresetRecord(person: String, scope: PresetScope, record: PresetRecord) {
    db.execSQL(
        "INSERT OR REPLACE INTO preset_entry(person_id,scope,preset_id,record) VALUES(?,?,?,?)",
        arrayOf(person, scope.wire, record.id.value, Store.encoded(PresetCodec.encode(record))),
    )
}

/** Pending cloud preset writes in durable order. */
fun Store.pendingPresetChanges(person: String): List<PresetRequest> = synchronized(this) {
    presetScope(person, PresetScope.Cloud)
    transaction {
        // Only rows with a null receipt count as pending, in sequence order. Ids are collected and
        // the cursor closed before each payload is fetched, and a missing payload fails
        // checkNotNull.
        db.rawQuery(
            "SELECT action_id FROM preset_write WHERE person_id=? AND scope='cloud' AND receipt IS NULL ORDER BY sequence",
            arrayOf(person),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }.map { action ->
            PresetCodec.request(Wire.decode(
                checkNotNull(scalar("SELECT payload FROM preset_write WHERE person_id=? AND scope='cloud' AND action_id=?", person, action)),
            ))
        }
    }
}

private fun Store.recordedPresets(person: String, scope: PresetScope): MutableMap<PresetId, PresetRecord> {
    // Ordering by preset_id makes the LinkedHashMap iterate in id order. A record must exist for
    // every id just read in the same transaction, which checkNotNull enforces.
    val ids = db.rawQuery(
        "SELECT preset_id FROM preset_entry WHERE person_id=? AND scope=? ORDER BY preset_id",
        arrayOf(person, scope.wire),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(PresetId(cursor.getString(0))) } }
    return LinkedHashMap<PresetId, PresetRecord>().apply {
        ids.forEach { id -> put(id, checkNotNull(presetRecord(person, scope, id))) }
    }
}

/** Recorded presets; for the cloud scope, pending writes are applied on top. */
private fun Store.projectPresets(person: String, scope: PresetScope): MutableMap<PresetId, PresetRecord> =
    recordedPresets(person, scope).also { records ->
        if (scope == PresetScope.Cloud) {
            // Each pending request is applied to the record left by earlier ones, so two queued
            // edits chain. A request that does not yield Applied is skipped and leaves the record
            // as it was.
            pendingPresetChanges(person).forEach { request ->
                val current = records[request.presetId]
                val result = PresetLibrary.apply(current, request)
                if (result is PresetReceipt.Applied) records[request.presetId] = result.record
            }
        }
    }

/** Existing presets in stable identity order. */
fun Store.presets(person: String, scope: PresetScope): List<PresetRecord> = synchronized(this) {
    presetScope(person, scope)
    transaction {
        // Records with null content, such as the result of a Delete, stay in the projection but
        // are not returned.
        projectPresets(person, scope).values.sortedBy { it.id.value }.filter { it.content != null }
    }
}

/** Journals one proposal per save action. A retry with the same action returns the stored proposal. */
fun Store.savePreset(
    person: String,
    scope: PresetScope,
    request: PresetRequest,
): PresetReceipt.Applied = synchronized(this) {
    presetScope(person, scope)
    // Validation runs before the transaction, so an invalid request opens no transaction.
    PresetLibrary.validateRequest(request)
    val result = transaction {
        val payload = Store.encoded(PresetCodec.encode(request))
        val stored = scalar(
            "SELECT payload FROM preset_write WHERE person_id=? AND scope=? AND action_id=?",
            person, scope.wire, request.id.value,
        )
        // Idempotent retry: the same action id with a byte-identical encoded payload returns the
        // proposal stored the first time, without applying it again, so a repeated save does not
        // conflict with itself.
        if (stored != null) {
            // The same action id reused with different changes is refused rather than overwritten.
            check(stored == payload) { "This preset save was already submitted with different changes. Start a new save." }
            val proposal = PresetCodec.receipt(Wire.decode(
                checkNotNull(
                    scalar(
                        "SELECT proposal FROM preset_write WHERE person_id=? AND scope=? AND action_id=?",
                        person, scope.wire, request.id.value,
                    ),
                ),
            ))
            return@transaction proposal as? PresetReceipt.Applied
                ?: error("Invalid saved preset proposal.")
        }
        // For the cloud scope the current record includes pending writes, so a second save builds
        // on the first unsent one.
        val current = projectPresets(person, scope)[request.presetId]
        val result = PresetLibrary.apply(current, request)
        // Any result other than Applied throws and rolls back the transaction.
        check(result is PresetReceipt.Applied) { "The preset changed. Review the current version before saving." }
        // Local saves project immediately and are journaled with their receipt. Cloud saves
        // stay pending until a receipt is accepted.
        if (scope == PresetScope.Local) putPresetRecord(person, scope, result.record)
        hit(Store.Boundary.StateWritten)
        val proposal = Store.encoded(PresetCodec.encode(result))
        // The receipt column gets the proposal for local saves, so they never appear as pending.
        // Cloud rows keep a null receipt and show up in pendingPresetChanges until
        // acceptPresetReceipt fills it.
        db.execSQL(
            "INSERT INTO preset_write(person_id,scope,action_id,payload,proposal,receipt) VALUES(?,?,?,?,?,?)",
            arrayOf(
                person, scope.wire, request.id.value, payload, proposal,
                if (scope == PresetScope.Local) proposal else null,
            ),
        )
        hit(Store.Boundary.JournalWritten)
        result
    }
    hit(Store.Boundary.Committed)
    result
}

/** Accepts only an exact cloud receipt for a submitted save. */
fun Store.acceptPresetReceipt(person: String, request: PresetRequest, response: PresetReceipt) = synchronized(this) {
    presetScope(person, PresetScope.Cloud)
    PresetLibrary.validateRequest(request)
    transaction {
        // The request must match the journaled payload exactly. With no journal row, scalar yields
        // null and the check fails.
        check(
            scalar(
                "SELECT payload FROM preset_write WHERE person_id=? AND scope='cloud' AND action_id=?",
                person, request.id.value,
            ) == Store.encoded(PresetCodec.encode(request)),
        ) { "Preset receipt does not match the submitted save." }
        val record = response.record
        if (record != null) {
            PresetLibrary.validateRecord(record)
            check(record.id == request.presetId) { "Preset receipt belongs to another preset." }
        }
        // An Applied receipt must carry this save's id as its revision and exactly the requested
        // content, with null expected for Delete.
        if (response is PresetReceipt.Applied) {
            check(response.record.revision == request.id) { "Preset receipt has a different save identity." }
            val expected: PresetContent? = when (val change = request.change) {
                PresetChange.Delete -> null
                is PresetChange.Put -> change.content
            }
            check(response.record.content == expected) {
                "Preset receipt changed the submitted definitions."
            }
        }
        val encodedReceipt = Store.encoded(PresetCodec.encode(response))
        val previousReceipt = scalar(
            "SELECT receipt FROM preset_write WHERE person_id=? AND scope='cloud' AND action_id=?",
            person, request.id.value,
        )
        if (previousReceipt != null) {
            // A delayed duplicate cannot rewrite a decision after this device has its evidence.
            check(previousReceipt == encodedReceipt) { "Preset receipt changed." }
            return@transaction
        }
        // The receipt's record replaces the cached one only when the cached revision equals
        // request.previous (both null for a new preset) or already equals this save's id. Example:
        // previous r1 with cached r1 is stored, but cached r2 from a newer snapshot is kept. The
        // receipt is journaled either way.
        val current = presetRecord(person, PresetScope.Cloud, request.presetId)?.revision
        if (record != null && (current == request.previous || current == null && request.previous == null)) {
            putPresetRecord(person, PresetScope.Cloud, record)
        } else if (record != null && current == request.id) {
            // The cached record already carries this save's revision; store the receipt's record.
            putPresetRecord(person, PresetScope.Cloud, record)
        }
        hit(Store.Boundary.StateWritten)
        // Setting the receipt removes the row from the pending list and from cloud projection.
        db.execSQL(
            "UPDATE preset_write SET receipt=? WHERE person_id=? AND scope='cloud' AND action_id=?",
            arrayOf(encodedReceipt, person, request.id.value),
        )
        hit(Store.Boundary.JournalWritten)
    }
    hit(Store.Boundary.Committed)
}

/** Replaces the cloud baseline with a validated snapshot. */
fun Store.acceptPresetSnapshot(person: String, snapshot: PresetSnapshot) = synchronized(this) {
    presetScope(person, PresetScope.Cloud)
    transaction {
        val ids = LinkedHashSet<PresetId>()
        // Every record is validated and duplicates are rejected before anything is deleted, so a
        // bad snapshot throws and leaves the old baseline.
        snapshot.records.forEach { record ->
            PresetLibrary.validateRecord(record)
            check(ids.add(record.id)) { "Preset snapshot repeated an identity." }
        }
        // The whole cloud baseline is replaced: presets missing from the snapshot disappear. The
        // journal is untouched, so pending writes still project on top.
        db.execSQL("DELETE FROM preset_entry WHERE person_id=? AND scope='cloud'", arrayOf(person))
        snapshot.records.forEach { record -> putPresetRecord(person, PresetScope.Cloud, record) }
        hit(Store.Boundary.StateWritten)
    }
    hit(Store.Boundary.Committed)
}

/** Cloud preset conflicts from receipts and pending writes, skipping reviewed ones. */
fun Store.presetConflicts(person: String): List<PresetConflictEntry> = synchronized(this) {
    presetScope(person, PresetScope.Cloud)
    transaction {
        // Conflicts are judged against the recorded baseline, not the projection, while walking
        // every cloud journal row, receipted or not.
        val records = recordedPresets(person, PresetScope.Cloud)
        db.rawQuery(
            "SELECT action_id FROM preset_write WHERE person_id=? AND scope='cloud' ORDER BY sequence",
            arrayOf(person),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }.mapNotNull { action ->
            val rawReceipt = scalar(
                "SELECT receipt FROM preset_write WHERE person_id=? AND scope='cloud' AND action_id=?",
                person, action,
            )
            val receipt = rawReceipt?.let { PresetCodec.receipt(Wire.decode(it)) }
            // Applied receipts are never conflicts and also do not advance the simulated records.
            if (receipt is PresetReceipt.Applied) return@mapNotNull null
            // The reviewed flag is checked only for receipted rows, so a predicted conflict on a
            // pending write is always reported.
            if (receipt != null && metadata("preset-conflict-reviewed:$person:$action") == "1") return@mapNotNull null
            val request = PresetCodec.request(Wire.decode(
                checkNotNull(scalar("SELECT payload FROM preset_write WHERE person_id=? AND scope='cloud' AND action_id=?", person, action)),
            ))
            // A row without a receipt is simulated against the running records. An Applied result
            // updates them so later pending rows chain on it. The third argument is true only when
            // the conflict came from a receipt.
            val reviewable = receipt
                ?: PresetLibrary.apply(records[request.presetId], request)
            when (reviewable) {
                is PresetReceipt.Conflict -> PresetConflictEntry(request, reviewable, receipt != null)
                is PresetReceipt.Applied -> {
                    records[request.presetId] = reviewable.record
                    null
                }
            }
        }
    }
}

/** Marks a conflicted save as reviewed. The rejected proposal stays in the journal. */
fun Store.dismissPresetConflict(person: String, action: PresetWriteId) = synchronized(this) {
    presetScope(person, PresetScope.Cloud)
    transaction {
        val receipt = scalar(
            "SELECT receipt FROM preset_write WHERE person_id=? AND scope='cloud' AND action_id=?",
            person, action.value,
        )?.let { PresetCodec.receipt(Wire.decode(it)) }
        // Only a receipted Conflict can be dismissed; a pending write must sync first.
        check(receipt is PresetReceipt.Conflict) {
            "Sync this preset save before finishing its review. Your proposal is retained."
        }
        // Review state is stored as metadata keyed by person and action, and the journal row is
        // left unchanged.
        saveMetadata("preset-conflict-reviewed:$person:${action.value}", "1")
        hit(Store.Boundary.StateWritten)
        // No journal row changes here, yet JournalWritten is still hit, so the boundary sequence
        // matches the other writers.
        hit(Store.Boundary.JournalWritten)
    }
    hit(Store.Boundary.Committed)
}
