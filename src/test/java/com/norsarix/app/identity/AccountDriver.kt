package com.norsarix.app.identity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.norsarix.app.InventorApp
import com.norsarix.app.newClientProcess
import com.norsarix.app.MainActivity
import com.norsarix.app.awaitShown
import com.norsarix.app.texts
import com.norsarix.app.util.ServiceEndpoints
import java.security.Security
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import stubs.Services
import stubs.auth0Configuration
import stubs.keystore.AndroidKeyStoreProvider

/**
 * The Client started as a new process while ServiceEndpoints point at the stand-ins (stubs.Services),
 * MainActivity launched on it; the person's taps and the browser step (played by the provider stand-in).
 */
internal class AccountDriver(private val compose: ComposeTestRule) : AutoCloseable {
    val app = ApplicationProvider.getApplicationContext<InventorApp>()
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    init {
        Services.start(app)
        Security.addProvider(AndroidKeyStoreProvider())
        ServiceEndpoints.configured = ServiceEndpoints(Services.API_ORIGIN, "http://127.0.0.1:8001", auth0Configuration)
        // The application Robolectric made started its services without the setting.
        app.newClientProcess()
        scenarios += ActivityScenario.launch(MainActivity::class.java)
    }

    /** The next activity the app started, once its work (on IO threads) got that far. */
    fun started(): Intent {
        repeat(400) {
            // Screens start some in effects: their frames need the Compose clock run too.
            compose.waitForIdle()
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("No activity started; showing ${compose.texts()}")
    }

    /** Starts [intent] as Android would; LocalClientErasureActivity in its ":erasure" process, after which the Client starts anew. */
    fun launch(intent: Intent) {
        val erasure = intent.component?.className == LocalClientErasureActivity::class.java.name
        if (erasure) ShadowApplication.setProcessName("${app.packageName}:erasure")
        scenarios += ActivityScenario.launch<Activity>(intent)
        if (!erasure) return
        val relaunch = started()
        ShadowApplication.setProcessName(app.packageName)
        app.newClientProcess()
        launch(relaunch)
    }

    fun tap(tag: String) {
        compose.awaitShown(hasTestTag(tag))
        // Only nodes in a scrolling column scroll into view.
        compose.onNodeWithTag(tag).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** The activity in front. */
    fun activity(): Activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()

    /** Plays the browser the app opened: the person signs in there as [subject]. */
    fun browse(subject: String, email: String? = null) {
        val activity = activity()
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(activity).peekNextStartedActivity() != null) {
                Services.provider.login(activity, subject, email)
                return
            }
            Thread.sleep(50)
        }
        throw AssertionError("The browser was not opened")
    }

    /** Signs in from the first screen with the method [subject]'s prefix names, up to the Inventory list (or [until]). */
    fun signIn(subject: String, email: String = "${subject.substringAfter('|')}@example.com", until: String = "inventories.settings") {
        when (subject.substringBefore('|')) {
            "google-oauth2" -> tap("first.google")
            "auth0" -> tap("first.password")
            else -> {
                tap("first.email")
                compose.awaitShown(hasTestTag("first.email.input"))
                compose.onNodeWithTag("first.email.input").performTextInput(email)
                tap("first.send-code")
            }
        }
        browse(subject, email)
        compose.awaitShown(hasTestTag(until))
    }

    /** The Client's process ends with its activities (a sign-in page left open) and starts anew on MainActivity. */
    fun restart() {
        scenarios.forEach { it.close() }
        scenarios.clear()
        app.newClientProcess()
        scenarios += ActivityScenario.launch(MainActivity::class.java)
    }

    /** Starts the activity the app asked for. */
    fun follow() = launch(started())

    /** Opens Person settings from the Inventory list, once the profile is loaded. */
    fun openIdentity() {
        tap("inventories.settings")
        compose.awaitShown(hasTestTag("settings.content"))
        compose.onNodeWithTag("settings.content").performScrollToNode(hasTestTag("settings.identity"))
        tap("settings.identity")
        compose.awaitShown(hasTestTag("identity.name.value"))
    }

    override fun close() {
        scenarios.forEach { it.close() }
        ServiceEndpoints.configured = null
    }
}
