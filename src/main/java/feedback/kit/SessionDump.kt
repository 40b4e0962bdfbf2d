package feedback.kit

/**
 * Bundles session identity, timing, device, current view and the event list.
 */
internal data class SessionDump(
    val sessionId: String,
    val appId: String,
    val startedAt: Long,
    val capturedAt: Long,
    val device: DeviceInfo,
    val current: CurrentView,
    val events: List<SessionEvent>,
)
