package feedback.kit

/** Record of the viewport + app state at the moment of a guided capture. */
data class CaptureEnvelope(
    val capturePointId: String,
    val testId: String,
    val stepId: String,
    val stepLabel: String,
    val platform: String,
    val conditions: CaptureConditions,
    val session: SessionDump,
)
