package feedback.kit

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.ComponentDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.lang.ref.WeakReference

/**
 * The kit's facade: configuration, activity attachment, navigation state and the
 * composer dialog.
 *
 * On [attach] a [ComposeView] hosting the composer UI is created for the activity; it is
 * shown inside its own [ComponentDialog] window while the composer is open. The ViewTree
 * owners (lifecycle/ViewModelStore/SavedStateRegistry) are set explicitly on it because it
 * is not part of the activity's own view hierarchy.
 */
object FeedbackKit {

    val recorder: SessionRecorder = SessionRecorder()
    val displayCaptureReady: StateFlow<Boolean> = FeedbackScreenshotService.connected

    /**
     * Read through configProvider, possibly from other threads.
     */
    @Volatile
    private var config: FeedbackConfig? = null
    /**
     * Held weakly so this process-wide object never keeps a destroyed activity alive.
     */
    private var currentActivity: WeakReference<ComponentActivity>? = null
    private var lifecycleRegistered = false

    private var overlayView: ComposeView? = null

    /** Hosts [overlayView] in its own window while the composer is shown. */
    private var composerDialog: ComponentDialog? = null

    /**
     * Written on navigation and read by the controller's navProvider and currentNav.
     */
    @Volatile
    private var currentRoute: String = ""

    @Volatile
    private var currentArgs: Map<String, String> = emptyMap()

    @Volatile
    private var backStack: List<String> = emptyList()

    private val shake = ShakeDetector { openComposer() }

    internal val controller: FeedbackController by lazy {
        FeedbackController(
            recorder = recorder,
            configProvider = { config },
            navProvider = { Triple(currentRoute, currentArgs, backStack) },
        )
    }

    /** Call once, early (Application.onCreate). */
    fun init(application: Application, config: FeedbackConfig) {
        this.config = config
        // init may run more than once: the config is replaced each time, but the process observer
        // and "app.start" are registered only once.
        if (!lifecycleRegistered) {
            lifecycleRegistered = true
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    recorder.lifecycle("app.foreground")
                }

                override fun onStop(owner: LifecycleOwner) {
                    recorder.lifecycle("app.background")
                }
            })
            recorder.lifecycle("app.start")
        }
        HiddenApis.unseal()
    }

    fun updateConfig(config: FeedbackConfig) {
        this.config = config
    }

    val currentConfig: FeedbackConfig? get() = config

    /** Opens the system accessibility settings so the screenshot service can be enabled. */
    fun openDisplayCaptureSettings(context: Context) {
        FeedbackScreenshotService.openAccessibilitySettings(context)
    }

    /** Creates the composer overlay for [activity] and starts shake detection. */
    fun attach(activity: ComponentActivity) {
        // Stops shake detection and drops the overlay of the previously attached activity before
        // replacing it.
        detach(currentActivity?.get())
        currentActivity = WeakReference(activity)

        val view = ComposeView(activity).apply {
            // The composition is disposed whenever the dialog window goes away and is recomposed
            // when the view is hosted again.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setViewTreeLifecycleOwner(activity)
            setViewTreeViewModelStoreOwner(activity)
            setViewTreeSavedStateRegistryOwner(activity)
            setContent {
                val ui by controller.state.collectAsState()
                LaunchedEffect(ui) {
                    if (ui is ComposerUiState.Idle) {
                        // Deferred to the next main-loop message.
                        this@apply.post { dismissComposerDialog() }
                    }
                }
                MaterialTheme {
                    when (val uiState = ui) {
                        is ComposerUiState.Idle -> Unit
                        is ComposerUiState.NeedsCapturePermission -> CapturePermissionScreen(
                            sdkTooOld = uiState.sdkTooOld,
                            onOpenSettings = { openDisplayCaptureSettings(activity) },
                            onRetry = { openComposer() },
                            onCancel = { controller.cancel() },
                        )
                        is ComposerUiState.Open -> FeedbackComposer(
                            state = uiState,
                            onCancel = { controller.cancel() },
                            onMessageChange = { controller.updateMessage(it) },
                            onAddAnnotation = { controller.addAnnotation(it) },
                            onUpdateAnnotation = { index, annotation ->
                                controller.updateAnnotation(index, annotation)
                            },
                            onRemoveAnnotation = { controller.removeAnnotation(it) },
                            onSubmit = { controller.submit() },
                        )
                    }
                }
            }
        }
        overlayView = view

        shake.start(activity)
        recorder.lifecycle("activity.attach")

        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // Only detach if no newer activity has attached since; otherwise the old
                // activity's destroy would tear down the new overlay.
                if (currentActivity?.get() === activity) detach(activity)
            }
        })
    }

    /** Safe to call with null. */
    fun detach(activity: Activity?) {
        if (activity == null) return
        shake.stop()
        dismissComposerDialog()
        // The next attach builds a fresh overlay for its own activity.
        overlayView = null
        if (currentActivity?.get() === activity) currentActivity = null
    }

    /** Open the composer programmatically (also fired by the shake gesture). */
    fun openComposer(screenshot: File? = null) {
        // Returns silently if nothing is attached or the activity has been collected.
        val activity = currentActivity?.get() ?: return
        // Repeated shakes while the composer is already up are ignored.
        if (controller.isComposing) return
        controller.openFrom(activity, screenshot) {
            // The callback may not run on the main thread, and the dialog must be created and
            // shown there.
            activity.runOnUiThread { showComposerDialog(activity) }
        }
    }

    /** Exports the current session through the controller. */
    fun exportSession(context: Context) = controller.exportSession(context)

    /** The session dump for the attached activity; throws if no activity is attached. */
    fun snapshotDump(): SessionDump {
        // Also throws when the attached activity has been collected.
        val activity = currentActivity?.get()
            ?: throw IllegalStateException("FeedbackKit.init was not called")
        return controller.snapshotDump(activity)
    }

    /** Current navigation snapshot (route + args + back stack). */
    fun currentNav(): Triple<String, Map<String, String>, List<String>> =
        Triple(currentRoute, currentArgs, backStack)

    /** Updates the route snapshot and records the navigation event. */
    internal fun onNavigated(
        route: String,
        args: Map<String, String>,
        stack: List<String>
    ) {
        currentRoute = route
        currentArgs = args
        backStack = stack
        recorder.navigation(route, args, stack)
    }

    /** Shows [overlayView]'s content in its own full-screen [ComponentDialog] window. */
    private fun showComposerDialog(activity: ComponentActivity) {
        // Guards against a second dialog when the open callback fires more than once.
        if (composerDialog?.isShowing == true) return
        val view = overlayView ?: return
        (view.parent as? ViewGroup)?.removeView(view)

        val dialog = ComponentDialog(
            activity,
            android.R.style.Theme_DeviceDefault_Light_NoActionBar,
        ).apply {
            window?.apply {
                setLayout(MATCH_PARENT, MATCH_PARENT)
                // The activity behind is not dimmed.
                setDimAmount(0f)
                addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
                // The keyboard starts hidden, and the window resizes when it appears so inputs
                // stay visible.
                setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                )
            }
        }
        // Touches outside the window do not close the composer.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnDismissListener {
            // Cleared first so isShowing checks and later opens see no dialog.
            composerDialog = null
            // Dismissed from outside the kit: reset the controller state too, not just the window.
            if (controller.isOpen) controller.cancel()
        }
        dialog.setContentView(
            view,
            ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        )
        composerDialog = dialog
        dialog.show()
    }

    internal fun dismissComposerDialog() {
        val dialog = composerDialog ?: return
        // Cleared before dismissing so a re-entrant call returns early and showComposerDialog can
        // create a new dialog.
        composerDialog = null
        // Take the overlay out of the dialog so it can be re-hosted on the next open.
        dialog.setOnDismissListener(null)
        overlayView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        if (dialog.isShowing) dialog.dismiss()
    }
}
