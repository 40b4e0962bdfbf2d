/*
 * Holds a session's id, times, events and per-screen state maps.
 */
package feedback.kit

data class RecorderSnapshot(
    val sessionId: String,
    val startedAt: Long,
    val capturedAt: Long,
    val events: List<SessionEvent>,
    val latestStateByScreen: Map<String, Map<String, Any?>>,
)
