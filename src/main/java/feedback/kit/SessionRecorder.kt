package feedback.kit

import java.util.UUID

/**
 * In-memory store of the current session's recent action/state/navigation/network events.
 * Holds the last [maxEvents] events; events older than that are dropped automatically
 * (ring-buffer behavior).
 *
 * @param clock injected time source (millis). Defaults to [System.currentTimeMillis];
 *   inject a fake in tests so timestamp assertions are deterministic.
 * @param sessionId stable identifier for this recording session. Auto-generated if not set.
 * @param maxEvents maximum events retained in the ring buffer; older events are dropped.
 */
class SessionRecorder(
    private val clock: () -> Long = { System.currentTimeMillis() },
    val sessionId: String = UUID.randomUUID().toString(),
    private val maxEvents: Int = DEFAULT_MAX_EVENTS,
) {
    // Volatile so a pause from one thread is seen by record on another without taking the lock.
    @Volatile
    var isPaused: Boolean = false
        private set

    val startedAt: Long = clock()

    private val lock = Any()
    private val events = ArrayDeque<SessionEvent>(maxEvents)
    private val latestStateByScreen = LinkedHashMap<String, Map<String, Any>>()

    /** Stop capturing new events without discarding what is already recorded. */
    fun pause() {
        isPaused = true
    }

    /** Resume capturing new events after a [pause]. */
    fun resume() {
        isPaused = false
    }

    // --- Convenience recorders for common event kinds ---

    /** Record a user-facing UI action (button tap, menu selection, values changed by user). */
    fun action(name: String, vararg attrs: Pair<String, Any?>) {
        @Suppress("UNCHECKED_CAST")
        record(type = "action", name = name, attrs = attrs.toMap() as Map<String, Any>)
    }

    /** Record a snapshot of a screen/feature's own internal state (NOT the whole app state). */
    fun state(screen: String, snapshot: Map<String, Any?>) {
        @Suppress("UNCHECKED_CAST")
        record(type = "state", name = screen, attrs = snapshot as Map<String, Any>)
    }

    /** Record a navigation transition, with its params and the current back-stack route names. */
    fun navigation(route: String, args: Map<String, String>, backStack: List<String>) {
        record(
            type = "navigation",
            name = route,
            attrs = mapOf(
                "args" to args,
                "backStack" to backStack,
            ),
        )
    }

    /** Record a completed network call with its own method/path/status/timing/error (if any). */
    fun network(method: String, path: String, statusCode: Int, durationMs: Long, error: String? = null) {
        val attrs = mutableMapOf<String, Any?>(
            "method" to method,
            "path" to path,
            "statusCode" to statusCode,
            "durationMs" to durationMs,
        )
        // A null error leaves the key out entirely rather than storing a null value.
        if (error != null) attrs["error"] = error
        @Suppress("UNCHECKED_CAST")
        record(type = "network", name = "$method $path", attrs = attrs as Map<String, Any>)
    }

    /** Record an app lifecycle event (foreground/background, screen shown/dismissed, etc.). */
    fun lifecycle(name: String) {
        record(type = "lifecycle", name = name, attrs = emptyMap())
    }

    /** Record an error the developer chose to log from their own code (not auto-captured). */
    fun error(where: String, message: String) {
        record(type = "error", name = where, attrs = mapOf("message" to message))
    }

    /**
     * Append a raw event. Respects [pause] state and the ring-buffer cap.
     * The convenience methods above all funnel through this.
     */
    fun record(type: String, name: String, attrs: Map<String, Any> = emptyMap()) {
        if (isPaused) return
        // The clock is read before taking the lock, so under concurrent calls the buffer order can
        // differ from ts order.
        val event = SessionEvent(
            ts = clock(),
            type = type,
            name = name,
            attrs = attrs,
        )
        synchronized(lock) {
            // Evicts the oldest event before appending. With the default 500, the 501st event
            // pushes out the first.
            if (events.size >= maxEvents) events.removeFirst()
            events.addLast(event)
            if (type == "state") {
                // LinkedHashMap keeps insertion order, so the screen is removed before re-putting
                // to move it to the end. So "last" in latestState means the screen updated most
                // recently.
                latestStateByScreen.remove(name)
                latestStateByScreen[name] = attrs
            }
        }
    }

    /** A consistent point-in-time copy of everything the recorder currently holds. */
    fun snapshot(): RecorderSnapshot = synchronized(lock) {
        // The list and map are copied under the lock, so later records never change a snapshot.
        // The attrs maps inside are shared, not copied.
        RecorderSnapshot(
            sessionId = sessionId,
            startedAt = startedAt,
            capturedAt = clock(),
            events = events.toList(),
            latestStateByScreen = LinkedHashMap(latestStateByScreen),
        )
    }

    /**
     * Resolve a "screen" string to the most recently recorded state attrs for it.
     *
     * Lookup order, most-specific first:
     * 1. Exact match on the recorded screen name.
     * 2. The last recorded screen whose name equals the first path segment of [screen]
     *    or starts with `${firstSegment}.` — so a record like `settings.theme.v2`
     *    still resolves for a question about `settings/theme`.
     * 3. [screen] null or blank -> the last state ever recorded.
     * 4. Otherwise -> the last state ever recorded, or an empty map if there is none.
     */
    fun latestState(screen: String?): Map<String, Any> {
        if (screen.isNullOrBlank()) {
            // A null or blank screen gets the last entry in map order, or an empty map if no state
            // was ever recorded.
            return synchronized(lock) { latestStateByScreen.values.lastOrNull() ?: emptyMap() }
        }
        // For "settings/theme" this gives "settings", which matches keys "settings" or
        // "settings.theme.v2" but not "settingsX". A screen with no "/" keeps the whole string.
        val firstSegment = screen.substringBefore("/")
        return synchronized(lock) {
            // An exact name wins even if a prefix match was recorded later.
            latestStateByScreen[screen]?.let { return@synchronized it }

            val matchingPrefix = latestStateByScreen.entries
                .lastOrNull { (key, _) -> key == firstSegment || key.startsWith("$firstSegment.") }
            if (matchingPrefix != null) return@synchronized matchingPrefix.value

            latestStateByScreen.values.lastOrNull() ?: emptyMap()
        }
    }

    companion object {
        /** Default ring-buffer capacity; old events roll off the front once this is exceeded. */
        const val DEFAULT_MAX_EVENTS = 500
    }
}
