/*
 * Runs a batch of photo captures through camera, list and detail phases while each shot moves
 * between Looking, Ready, Error, Saving, Saved and Discarded. BatchFilingSession holds one
 * BatchSnapshot and replaces it with the result of reduce on each apply. reduce handles each
 * action, using updateShot and updateLooking to change one shot and afterHandle to decide whether
 * the batch stays on the list or sets shouldLeave. restore and serialize move the snapshot through
 * BatchFilingSessionCodec. rankParents, fuzzyScore and placeLeaf turn place candidates and " /
 * "-separated paths into ranked choices and short labels.
 */
package com.norsarix.app.batch

import java.io.File
import java.util.Locale

/**
 * Holds the only mutable reference to the current snapshot; changes come through apply or restore,
 * and each replaces the whole snapshot.
 */
class BatchFilingSession(
    startingPlaceId: String? = null,
    startingPlaceName: String? = null
) {
    private var state = BatchSnapshot(
        phase = BatchPhase.Camera,
        startingPlaceId = startingPlaceId,
        startingPlaceName = startingPlaceName,
        shots = emptyList()
    )

    companion object {
        /** Rebuild a live session from a retained record, remapping each kept Shot's photo. */
        fun restore(
            serialized: String,
            photo: (shotId: String, retained: File) -> File = { _, retained -> retained }
        ): BatchFilingSession {
            // Decoding throws on any malformed or inconsistent record before a session is built,
            // so a failed restore leaves no partly loaded session.
            val retained = BatchFilingSessionCodec.decode(serialized)
            val session = BatchFilingSession()
            // Discarded shots keep their stored File without calling photo; every other shot gets
            // whatever File photo returns for its id, and that result is not checked.
            val shots = retained.shots.map { shot ->
                if (shot.status == ShotStatus.Discarded) shot
                else shot.copy(photo = photo(shot.id, shot.photo))
            }
            // The two fields that are not persisted start cleared.
            session.state = retained.copy(
                retained.phase,
                retained.startingPlaceId,
                retained.startingPlaceName,
                retained.startingPlacePath,
                shots,
                false,
                retained.openId,
                retained.savedCount,
                retained.notice,
                null,
                retained.pendingLeaveConfirm
            )
            return session
        }
    }

    fun snapshot(): BatchSnapshot = state

    /**
     * Only the persisted fields are written, and encoding does not validate, so a state with
     * duplicate shot ids serializes but will not restore.
     */
    fun serialize(): String = BatchFilingSessionCodec.encode(state)

    /** Apply one action and return the resulting snapshot. */
    fun apply(action: BatchAction): BatchSnapshot {
        // Actions that do not fit the current phase or shot status return the same snapshot, so
        // callers can send any action at any time.
        state = reduce(state, action)
        return state
    }
}

// ── State machine ────────────────────────────────────────────────────────────

// A pure function: state + action → next state.
fun reduce(state: BatchSnapshot, action: BatchAction): BatchSnapshot = when (action) {
    BatchAction.DropLast -> {
        // Marks the last workList entry Discarded whatever its status, unlike Discard, which needs
        // Ready or Error; an empty workList leaves state unchanged.
        val lastId = state.workList.lastOrNull()?.id ?: return state; updateShot(state, lastId) { it.copy(status = ShotStatus.Discarded) }.copy(notice = null)
    }
    // Camera moves to List only when liveCount > 0; List finishes through afterHandle only with an
    // empty workList; every other case, such as Detail, ignores Done.
    BatchAction.Done -> if (state.phase == BatchPhase.Camera && state.liveCount > 0) state.copy(phase = BatchPhase.List, notice = null) else if (state.phase == BatchPhase.List && state.workList.isEmpty()) afterHandle(state, finish = true) else state
    is BatchAction.SetStartingPlace -> state.copy(startingPlaceId = action.id, startingPlaceName = action.name, startingPlacePath = action.path)
    is BatchAction.Capture -> if (state.shouldLeave) state else {
        // The new shot copies the starting place as it is at capture time, falling back from path
        // to name to an empty string, so SetStartingPlace affects only later captures. Ids are not
        // checked: a reused id makes updateShot change only the first match and makes decode
        // reject the record.
        val shot = BatchShot(action.shotId, action.photo, ShotStatus.Looking, parentId = state.startingPlaceId, parentPath = state.startingPlacePath ?: state.startingPlaceName ?: "")
        state.copy(shots = state.shots + shot)
    }
    is BatchAction.AnalysisReady -> updateLooking(state, action.shotId) { shot ->
        val first = action.suggestions.firstOrNull()
            ?: return@updateLooking shot.copy(status = ShotStatus.Error, reason = "Nothing recognizable in this photo.")
        // Only the first suggestion is used; a missing parentId or blank parentPath keeps the
        // capture-time place, the old reason is cleared and box is taken as given, without the
        // clamping SetCrop applies.
        shot.copy(status = ShotStatus.Ready, name = first.name, typeId = first.typeId, description = first.description.orEmpty(), parentId = first.parentId ?: shot.parentId, parentPath = first.parentPath.ifBlank(shot::parentPath), sessionId = first.sessionId, reason = "", box = first.box)
    }
    is BatchAction.AnalysisFailed -> updateLooking(state, action.shotId) { it.copy(status = ShotStatus.Error, reason = action.reason) }
    is BatchAction.Open -> {
        // Only workList shots can be opened, and only in the List phase with an openable status;
        // otherwise nothing changes.
        val shot = state.workList.firstOrNull { it.id == action.shotId } ?: return state
        if (state.phase != BatchPhase.List || !shot.isOpenable) state else state.copy(phase = BatchPhase.Detail, openId = shot.id, notice = null, pendingLeaveConfirm = false)
    }
    BatchAction.Back -> when (state.phase) {
        // With nothing live and nothing saved, Back from the camera leaves at once while phase
        // stays Camera; otherwise it returns to the list.
        BatchPhase.Camera -> if (state.liveCount == 0 && state.savedCount == 0) state.copy(shouldLeave = true, notice = null) else state.copy(phase = BatchPhase.List, notice = null, pendingLeaveConfirm = false)
        BatchPhase.Detail -> state.copy(phase = BatchPhase.List, openId = null, notice = null, pendingLeaveConfirm = false)
        // A second Back cancels the leave prompt, no live shots hands over to afterHandle without
        // finishing, and otherwise the prompt is raised. Example: liveCount 0, savedCount 2 and an
        // empty workList reach afterHandle's stay-on-list branch.
        BatchPhase.List -> when { state.pendingLeaveConfirm -> state.copy(pendingLeaveConfirm = false, notice = null); state.liveCount == 0 -> afterHandle(state, finish = false); else -> state.copy(pendingLeaveConfirm = true, notice = null) }
    }
    BatchAction.AddPhotos -> if (state.phase != BatchPhase.List) state else state.copy(phase = BatchPhase.Camera, notice = null, pendingLeaveConfirm = false)
    BatchAction.Stay -> if (state.pendingLeaveConfirm) state.copy(pendingLeaveConfirm = false, notice = null) else state
    // Works only while the leave prompt is up; every workList shot is marked Discarded in one
    // fold, then afterHandle runs with finish = true, so if workList is then empty the batch ends
    // with a summary even when something was saved.
    BatchAction.DiscardRemaining -> if (!state.pendingLeaveConfirm) state else afterHandle(state.workList.fold(state) { acc, shot -> updateShot(acc, shot.id) { it.copy(status = ShotStatus.Discarded) } }.copy(phase = BatchPhase.List, openId = null, pendingLeaveConfirm = false, notice = null), finish = true)
    is BatchAction.SetPlace -> {
        val cur = state.shots.firstOrNull { it.id == action.shotId } ?: return state
        // Place, crop and text edits apply only to Ready shots, so none of them can change a shot
        // that is already saving.
        if (cur.status != ShotStatus.Ready) state else updateShot(state, action.shotId) { it.copy(parentId = action.parentId, parentPath = action.parentPath) }
    }
    is BatchAction.SetCrop -> updateShot(state, action.shotId) { if (it.status == ShotStatus.Ready) it.copy(box = action.box.clamped()) else it }
    is BatchAction.EditReady -> {
        val cur = state.shots.firstOrNull { it.id == action.shotId } ?: return state
        if (cur.status != ShotStatus.Ready) state else updateShot(state, action.shotId) { it.copy(name = action.name, typeId = action.typeId, description = action.description) }
    }
    is BatchAction.Approve -> {
        val cur = state.shots.firstOrNull { it.id == action.shotId } ?: return state
        // Approve only marks the shot Saving and returns to the list; the shot stays Saving until
        // SaveSucceeded or SaveFailed arrives for its id.
        if (cur.status != ShotStatus.Ready) state else updateShot(state, action.shotId) { it.copy(status = ShotStatus.Saving, reason = "") }.copy(phase = BatchPhase.List, openId = null, notice = null)
    }
    is BatchAction.Discard -> {
        val cur = state.shots.firstOrNull { it.id == action.shotId } ?: return state
        // Looking and Saving shots cannot be discarded one by one; after a discard, afterHandle
        // may keep the list or end the batch.
        if (cur.status != ShotStatus.Ready && cur.status != ShotStatus.Error) state else afterHandle(updateShot(state, action.shotId) { it.copy(status = ShotStatus.Discarded) }.copy(phase = BatchPhase.List, openId = null, notice = null))
    }
    is BatchAction.Retry -> {
        val cur = state.shots.firstOrNull { it.id == action.shotId } ?: return state
        // Only an Error shot goes back to Looking, which lets it accept AnalysisReady or
        // AnalysisFailed again.
        if (cur.status != ShotStatus.Error) state else updateShot(state, action.shotId) { it.copy(status = ShotStatus.Looking, reason = "") }
    }
    is BatchAction.SaveSucceeded -> {
        val cur = state.shots.firstOrNull { it.id == action.shotId } ?: return state
        if (cur.status != ShotStatus.Saving) state else {
            val place = placeLeaf(cur.parentPath)
            // savedCount rises together with the Saved status, keeping it equal to the number of
            // Saved shots as decode requires. Example: parentPath "Home / Kitchen / Drawer" gives
            // the notice "Added to Drawer".
            afterHandle(updateShot(state, action.shotId) { it.copy(status = ShotStatus.Saved) }.copy(savedCount = state.savedCount + 1, notice = "Added to $place"), finish = false)
        }
    }
    is BatchAction.SaveFailed -> {
        val cur = state.shots.firstOrNull { it.id == action.shotId } ?: return state
        // A failed save returns the shot to Ready with the failure text in reason, so it can be
        // edited and approved again.
        if (cur.status != ShotStatus.Saving) state else updateShot(state, action.shotId) { it.copy(status = ShotStatus.Ready, reason = action.reason) }.copy(notice = null)
    }
}

/**
 * Replaces only the first shot with the id, in a fresh copy of the list; an unknown id returns the
 * same snapshot instance and transform is never called.
 */
private fun updateShot(snapshot: BatchSnapshot, shotId: String, transform: (BatchShot) -> BatchShot): BatchSnapshot {
    val idx = snapshot.shots.indexOfFirst { it.id == shotId }
    if (idx < 0) return snapshot
    return snapshot.copy(shots = snapshot.shots.toMutableList().also { it[idx] = transform(it[idx]) })
}

/**
 * Drops analysis results for any shot that is no longer Looking, such as one already discarded,
 * answered or saving.
 */
private fun updateLooking(snapshot: BatchSnapshot, shotId: String, transform: (BatchShot) -> BatchShot): BatchSnapshot {
    val cur = snapshot.shots.firstOrNull { it.id == shotId } ?: return snapshot
    if (cur.status != ShotStatus.Looking) return snapshot
    return updateShot(snapshot, shotId, transform)
}

/**
 * Acts only once workList is empty; while it still has entries the snapshot is returned unchanged.
 */
private fun afterHandle(snapshot: BatchSnapshot, finish: Boolean = false): BatchSnapshot {
    if (snapshot.workList.isNotEmpty()) return snapshot
    if (snapshot.savedCount > 0 && !finish) {
        // Everything is handled, something was saved and the batch isn't finishing:
        // stay on the list.
        return snapshot.copy(phase = BatchPhase.List, openId = null, pendingLeaveConfirm = false)
    }
    // The label comes from the last Saved shot's place, else the starting place name, else
    // "place"; it appears only in the message for a nonzero savedCount.
    val leaf = snapshot.shots.lastOrNull { it.status == ShotStatus.Saved }?.let { placeLeaf(it.parentPath) }
        ?: snapshot.startingPlaceName ?: "place"
    // Example: savedCount 3 with leaf "Drawer" gives "Added 3 items to Drawer."; savedCount 1 uses
    // "item" instead.
    return snapshot.copy(phase = BatchPhase.List, shouldLeave = true, leaveMessage = if (snapshot.savedCount == 0) "Nothing was added." else "Added ${snapshot.savedCount} ${if (snapshot.savedCount == 1) "item" else "items"} to $leaf.", pendingLeaveConfirm = false, openId = null)
}

// ── Legal placement ───────────────────────────────────────────────────────────

fun legalParents(childTypeId: String, parents: List<ParentCandidate>): List<ParentCandidate> =
    parents.filter { it.allowedChildTypeIds.contains(childTypeId) }

/**
 * A blank query returns every candidate in its given order. Otherwise each candidate scores the
 * best of twice its name score, its path score and 0.4 of its type label score; zero scores are
 * dropped and ties sort by path. Example: query "dra" scores name "Drawer" 2 × 797 = 1594, above
 * path "Home / Kitchen / Drawer" at 400 − 17 = 383.
 */
fun rankParents(query: String, parents: List<ParentCandidate>): List<ParentCandidate> {
    val trimmed = query.trim()
    return if (trimmed.isEmpty()) {
        parents
    } else {
        parents
            .map { c -> c to maxOf(fuzzyScore(trimmed, c.name) * 2.0, maxOf(fuzzyScore(trimmed, c.path).toDouble(), fuzzyScore(trimmed, c.typeLabel) * 0.4)) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<ParentCandidate, Double>> { it.second }.thenBy { it.first.path })
            .map { it.first }
    }
}

// Exact match beats prefix, prefix beats substring; otherwise the query's characters must
// appear in order, with bonuses for consecutive hits and hits at word starts. 0 = no match.
fun fuzzyScore(query: String, text: String): Int {
    // Lower-casing with the root locale keeps matching independent of the device language.
    val q = query.lowercase(Locale.ROOT)
    val t = text.lowercase(Locale.ROOT)
    if (q.isEmpty()) return 1
    if (t == q) return 1000
    val idx = t.indexOf(q)
    // A prefix scores 800 minus the query length; a substring scores 400 minus its start index, so
    // one starting at index 400 or later scores 0 or less and rankParents drops it.
    if (idx == 0) return 800 - q.length
    if (idx > 0) return 400 - idx
    var qi = 0
    var score = 0
    // Starting at -9 stops the first hit from counting as consecutive.
    var last = -9
    var i = 0
    // Greedy left-to-right match where each query character takes the earliest position after the
    // previous hit. Example: "kd" in "kitchen drawer" scores 2 + 6 for k at the start and 2 + 6
    // for d after the space, 16 in all.
    while (i < t.length && qi < q.length) {
        if (t[i] == q[qi]) {
            score += if (i == last + 1) 8 else 2
            if (i == 0 || t.getOrNull(i - 1) == ' ' || t.getOrNull(i - 1) == '/') score += 6
            last = i
            qi++
        }
        i++
    }
    // Any unmatched query character makes the whole score 0.
    return if (qi == q.length) score else 0
}

/**
 * Splits only on " / " with its spaces and takes the last non-blank segment: "Home / Kitchen / "
 * gives "Kitchen", and an empty or blank path gives "place".
 */
fun placeLeaf(path: String): String = path.split(" / ").lastOrNull { it.isNotBlank() } ?: "place"

val BatchShot.placeName: String
    get() = placeLeaf(parentPath)

/**
 * Saving, Saved and Discarded shots cannot be opened in detail.
 */
val BatchShot.isOpenable: Boolean
    get() = status == ShotStatus.Ready || status == ShotStatus.Looking || status == ShotStatus.Error
