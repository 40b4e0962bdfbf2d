package feedback.kit

import android.app.Activity
import android.content.Context
import android.os.Build
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the composer state + network submit, and provides the "export session"
 * action. Kept out of the UI — the overlay composables just observe [state].
 */
class FeedbackController(
    internal val recorder: SessionRecorder,
    private val configProvider: () -> FeedbackConfig?,
    private val navProvider: () -> Triple<String, Map<String, String>, List<String>>,
) {
    /**
     * SupervisorJob keeps one failed submit from cancelling the scope. Main.immediate runs state
     * updates on the main thread without re-dispatching when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The URL is read on each submit, so later config changes apply. A missing config yields an
     * empty URL.
     */
    private val submitter = FeedbackSubmitter { configProvider()?.serverUrl ?: "" }

    private val _state = MutableStateFlow<ComposerUiState>(ComposerUiState.Idle)
    val state: StateFlow<ComposerUiState> = _state.asStateFlow()

    val isOpen: Boolean get() = _state.value !is ComposerUiState.Idle

    /** True only when the feedback form itself is showing — not while sitting in
     *  the "needs permission" state. */
    val isComposing: Boolean get() = _state.value is ComposerUiState.Open

    /**
     * Set while a screenshot capture is pending, so a second openFrom cannot start another one.
     */
    @Volatile private var capturing = false

    /**
     * Starts capturing a screenshot frame from [activity] and opens the sheet.
     *
     * If the user hasn't yet granted screen-capture permission, the controller
     * raises [ComposerUiState.NeedsCapturePermission] instead of a form.
     *
     * [onOpened] fires once the new composer state has been set.
     */
    fun openFrom(activity: Activity, screenshot: File? = null, onOpened: () -> Unit = {}) {
        // Ignored while the form shows or a capture is pending. The permission state does not
        // block, so a retry after granting works.
        if (isComposing || capturing) return
        val cfg = configProvider() ?: return
        capturing = true
        // Bounds are collected before the capture starts, while the sheet is not yet showing.
        val ui = UiBoundsCollector.collect(activity)
        ScreenshotCapture.prepare(activity, screenshot) { outcome ->
            capturing = false
            when (outcome) {
                is CaptureOutcome.NeedsPermission -> {
                    // Recording is not paused here. cancel still calls resume, which runs from any
                    // state.
                    _state.value = ComposerUiState.NeedsCapturePermission(outcome.sdkTooOld)
                    onOpened()
                }
                is CaptureOutcome.Ready -> {
                    // Pause recording while the composer is open.
                    recorder.pause()
                    // The dump is built only after capture succeeds, so it reflects the moment the
                    // form opened.
                    val dump = buildDump(activity, cfg)
                    _state.value = ComposerUiState.Open(outcome.file, dump, ui)
                    onOpened()
                }
            }
        }
    }

    /** Dump the session to disk so you can attach it manually. */
    fun exportSession(context: Context) {
        val cfg = configProvider() ?: return
        val dump = buildDump(context, cfg)
        FeedbackFiles.sessionJson(context).writeText(dump.toJson().toString())
    }

    /** Snapshot of the current session. */
    fun snapshotDump(context: Context): SessionDump {
        val cfg = configProvider() ?: error("FeedbackKit.init was not called")
        return buildDump(context, cfg)
    }

    /**
     * Works from any state. The screenshot is deleted only when the form was open.
     */
    fun cancel() {
        (_state.value as? ComposerUiState.Open)?.screenshot?.delete()
        _state.value = ComposerUiState.Idle
        capturing = false
        recorder.resume()
    }

    fun updateMessage(message: String) {
        val open = _state.value as? ComposerUiState.Open ?: return
        _state.value = open.copy(message = message)
    }

    fun addAnnotation(annotation: RegionAnnotation) {
        val open = _state.value as? ComposerUiState.Open ?: return
        val ok = AnnotationCoords.clamp(annotation)
        // A region that clamps to zero or negative width or height is dropped.
        if (ok.w <= 0.0 || ok.h <= 0.0) return
        _state.value = open.copy(annotations = open.annotations + ok)
    }

    /** Replace the annotation at [index] with a re-positioned/resized [annotation]. */
    fun updateAnnotation(index: Int, annotation: RegionAnnotation) {
        val open = _state.value as? ComposerUiState.Open ?: return
        // A stale or out-of-range index is ignored rather than throwing.
        if (index !in open.annotations.indices) return
        val next = open.annotations.toMutableList().also { a -> a[index] = AnnotationCoords.clamp(annotation) }
        _state.value = open.copy(annotations = next)
    }

    fun removeAnnotation(index: Int) {
        val open = _state.value as? ComposerUiState.Open ?: return
        if (index !in open.annotations.indices) return
        _state.value = open.copy(annotations = open.annotations.filterIndexed { i, _ -> i != index })
    }

    fun submit() {
        val open = _state.value as? ComposerUiState.Open ?: return
        // Blocks a double submit while a request is in flight.
        if (open.submitting) return
        // Trimmed only for the report. The state keeps the text as typed.
        val message = open.message.trim()
        _state.value = open.copy(submitting = true, error = null)

        scope.launch {
            // Uses the snapshot taken at submit time, so edits made while the request runs are not
            // sent.
            val reportJson = buildReportJson(message, open.annotations, open.dump)
            val result = withContext(Dispatchers.IO) {
                submitter.submit(open.screenshot, reportJson)
            }
            // If the sheet was cancelled mid-request, the result is dropped. On failure, the
            // latest state is kept and only the error is added.
            val current = _state.value as? ComposerUiState.Open ?: return@launch
            if (current.dump !== open.dump) return@launch
            result.fold(
                onSuccess = {
                    current.screenshot.delete()
                    _state.value = ComposerUiState.Idle
                    recorder.resume()
                },
                onFailure = {
                    _state.value = current.copy(submitting = false, error = it.message ?: "Submit failed")
                },
            )
        }
    }

    private fun buildDump(context: Context, cfg: FeedbackConfig): SessionDump {
        val (screen, args, backStack) = navProvider()
        val snap = recorder.snapshot()
        // Look up state by the route's first segment, then the full route,
        // then fall back to the recorder.
        val latest = snap.latestStateByScreen[screen.substringBefore("/")]
            ?: snap.latestStateByScreen[screen]
            ?: recorder.latestState(screen)

        return SessionDump(
            sessionId = snap.sessionId,
            appId = cfg.appId,
            startedAt = snap.startedAt,
            capturedAt = snap.capturedAt,
            device = deviceInfo(context, cfg.gitCommit),
            current = CurrentView(
                route = screen,
                args = args,
                backStack = backStack,
                state = latest,
            ),
            events = snap.events,
        )
    }

    private fun deviceInfo(context: Context, gitCommit: String): DeviceInfo {
        val metrics = context.resources.displayMetrics
        return DeviceInfo(
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            sdk = Build.VERSION.SDK_INT,
            gitCommit = gitCommit,
            screenPx = "${metrics.widthPixels}x${metrics.heightPixels}",
        )
    }
}
