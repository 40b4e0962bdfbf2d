package feedback.kit

/**
 * A single event recorded by a [SessionRecorder]: structured metadata about something
 * that happened (a tap, a navigation, a network call, an error) as logged by app code.
 *
 * @property ts Timestamp in millis (per the recorder's configurable clock).
 * @property type The event kind as used by [SessionRecorder]: action | state | navigation |
 *   network | lifecycle | error.
 */
data class SessionEvent(
    val ts: Long,
    val type: String,
    val name: String,
    val attrs: Map<String, Any> = emptyMap(),
)
