package com.norsarix.app

import androidx.compose.ui.semantics.SemanticsProperties
import dagger.hilt.android.internal.managers.ApplicationComponentManager
import dagger.hilt.android.internal.modules.ApplicationContextModule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.norsarix.app.identity.AccountDriver
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on its host: the stand-ins (stubs.Services) start and ServiceEndpoints point the
 * app at them before the Client starts (AccountDriver), Robolectric launches MainActivity
 * (InventorApp from the manifest, Hilt injecting it) and this prints the texts the first screen
 * shows. Not part of the suite (no "Test" in its name); run it with
 * `mvn -B test -Dtest=Start -Dsurefire.useFile=false`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() = AccountDriver(compose).use {
        compose.awaitShown(hasTestTag("first.screen"))
        println("First screen:\n" + compose.texts().joinToString("\n") { "  $it" })
    }
}

/** Waits (in real time: the app's work runs on IO threads) until a node matching [matcher] is shown. */
internal fun ComposeTestRule.awaitShown(matcher: SemanticsMatcher, seconds: Int = 20) {
    repeat(seconds * 20) {
        waitForIdle()
        // Until MainActivity has set its content (after its start check) there is no hierarchy to query.
        if (runCatching { onAllNodes(matcher).fetchSemanticsNodes() }.getOrNull().orEmpty().isNotEmpty()) return
        Thread.sleep(50)
    }
    throw AssertionError("Not shown within $seconds s: ${matcher.description}; showing ${texts()}")
}

/** The texts on screen, in the order they are laid out in the tree. */
internal fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }.filter { it.isNotBlank() }

/** A new process of the Client (Robolectric has one): InventorApp created again on a fresh Hilt graph. */
internal fun InventorApp.newClientProcess() {
    val app = this
        fun set(owner: Class<*>, field: String, value: Any) = owner.getDeclaredField(field).apply { isAccessible = true }.set(app, value)
        set(Hilt_InventorApp::class.java, "componentManager", ApplicationComponentManager {
            DaggerInventorApp_HiltComponents_SingletonC.builder().applicationContextModule(ApplicationContextModule(app)).build()
        })
        set(Hilt_InventorApp::class.java, "injected", false)
        set(InventorApp::class.java, "clientStarted", false)
        app.onCreate()
}
