package com.norsarix.app.batch

/**
 * What the screen renders. Everything derived floats from here.
 */
data class BatchSnapshot(
    val phase         : BatchPhase,
    val startingPlaceId   : String?,
    val startingPlaceName : String?,
    val startingPlacePath : String? = null,
    val shots         : List<BatchShot>,
    /** Whether the screen should leave. */
    val shouldLeave   : Boolean = false,
    /** Id of the shot currently open, if any. */
    val openId        : String? = null,
    /** Number of shots saved so far. */
    val savedCount    : Int = 0,
    /** Banner text, if any. */
    val notice        : String? = null,
    /** Message to show on leaving, if any. */
    val leaveMessage  : String? = null,
    /** Inline confirm shown when the kid taps Leave with cards still in the strip. */
    val pendingLeaveConfirm: Boolean = false,
) {
    /** Cards still on the strip. */
    val workList: List<BatchShot>
        get() = shots.filter { it.status in WORK }

    /** Number that will be saved if the kid leaves now. */
    val liveCount: Int get() = workList.size

    /** Most recent live shot, or null if nothing is left to save. */
    val lastLive: BatchShot? get() = workList.lastOrNull()

    /** The shot the open card is showing, or null if none is open. */
    val openShot: BatchShot? get() = openId?.let { id -> shots.find { it.id == id } }

    /**
     * Each count filters workList, so these four always add up to liveCount. A status outside WORK
     * is counted by none of them.
     */
    val lookingCount: Int get() = workList.count { it.status == ShotStatus.Looking }
    val readyCount  : Int get() = workList.count { it.status == ShotStatus.Ready }
    val errorCount  : Int get() = workList.count { it.status == ShotStatus.Error }
    val savingCount : Int get() = workList.count { it.status == ShotStatus.Saving }

    /**
     * Plural-friendly summary for the leave-confirm row.
     * Returns null when there is nothing to confirm.
     */
    val leftoverConfirmMessage: String?
        get() = if (!pendingLeaveConfirm) null
        else {
            // The message follows liveCount rather than a stored number, so it changes as shots
            // finish. It reads "0 shots" if the flag is set on an empty strip.
            val n = liveCount
            if (n == 1) "1 shot isn't filed yet"
            else        "$n shots aren't filed yet"
        }

    /**
     * Any status missing from WORK drops out of workList, liveCount, lastLive and the counts.
     */
    companion object {
        /** Statuses that show as a card to the kid. */
        private val WORK = setOf(
            ShotStatus.Looking,
            ShotStatus.Ready,
            ShotStatus.Error,
            ShotStatus.Saving,
        )
    }
}
