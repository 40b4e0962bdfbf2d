package com.norsarix.app.batch

import java.io.File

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
            // Decoding throws IllegalArgumentException on a malformed or inconsistent record
            // before any session exists.
            val retained = BatchFilingSessionCodec.decode(serialized)
            val session = BatchFilingSession()
            // Discarded Shots keep their retained path. Only the others go through photo, which by
            // default returns the same file.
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

    fun serialize(): String = BatchFilingSessionCodec.encode(state)

    /** Apply one action and return the resulting snapshot. */
    fun apply(action: BatchAction): BatchSnapshot {
        // Every action goes through reduce. Outside construction and restore, state changes
        // nowhere else.
        state = reduce(state, action)
        return state
    }
}
