package com.melbefen.mobile

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.melbefen.mobile.data.TokenStore
import com.melbefen.stubs.BackendStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the backend stand-in, points the app at it and launches MainActivity (signed out). */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    lateinit var stub: BackendStub
    lateinit var app: ActivityController<MainActivity>
    val vm: AppViewModel get() = ViewModelProvider(app.get())[AppViewModel::class.java]

    @Before
    fun launch() {
        stub = BackendStub().start()
        System.setProperty("melbefen.baseUrl", stub.baseUrl)
        System.setProperty("melbefen.nominatimUrl", stub.baseUrl)
        // The DataStore outlives a test in the same JVM: start every test signed out.
        clearStore()
        // FileProvider keeps the first test's cache folder in a static map: forget it, as a new process would.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stopStub() {
        clearStore()
        // A live activity keeps its recomposer running, and the next test's idle checks count it.
        app.pause().stop().destroy()
        // Compose's main-thread dispatcher lives on in the JVM and waits for a task it has posted: run it
        // before the looper's queue is dropped, or the next tests never see a state write applied.
        shadowOf(Looper.getMainLooper()).idle()
        stub.stop()
    }

    /**
     * Clears the stored session off the main thread while the main looper runs: DataStore runs a pending
     * edit's transform on its caller's thread, and the looper's queue is dropped when the test ends.
     */
    private fun clearStore() {
        val done = CoroutineScope(Dispatchers.IO).async { TokenStore(ApplicationProvider.getApplicationContext()).clear() }
        while (!done.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    /** Waits (network included) until [text] is on screen. */
    fun waitFor(text: String, timeoutMs: Long = 20_000) =
        rule.waitUntil(timeoutMs) { settle(); rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until [condition] holds, running what the network posts to the main thread. */
    fun waitUntil(condition: () -> Boolean) = rule.waitUntil(20_000) { settle(); condition() }

    fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /** A bottom-bar tab (its label can stand in the screen too). */
    fun tab(label: String) = rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /** The screen's vertical list. */
    fun list() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    fun scrollTo(text: String) = list().performScrollToNode(hasText(text))

    /** Taps [text] once it is scrolled into view (in a form, sheet or dialog). */
    fun press(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Waits until [text] is no longer on screen. */
    fun gone(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Waits until the screen's scrolling container can be scrolled to [text]. */
    fun seek(text: String) = waitUntil { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }

    fun scrollTap(text: String) {
        scrollTo(text)
        tap(text)
    }

    /** The system back. */
    fun back() = rule.runOnIdle {
        app.get().onBackPressedDispatcher.onBackPressed()
        Snapshot.sendApplyNotifications()
    }

    /**
     * Runs what the main looper holds and applies state written outside Compose's input (a network result,
     * the back key): the dispatcher that does it in the app is the one the JVM's first test created.
     */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        Snapshot.sendApplyNotifications()
    }

    fun signIn(email: String = EMAIL, password: String = PASSWORD) {
        waitFor("Accedi")
        if (email.isNotEmpty()) rule.onNodeWithText("Email").performTextInput(email)
        if (password.isNotEmpty()) rule.onNodeWithText("Password").performTextInput(password)
        tap("Accedi")
    }

    /** Signs in with the seed account and waits for the bottom bar and the user's permissions. */
    fun signedIn() {
        signIn()
        waitFor("Altro")
        // Screens read vm.can() once when composed: gated actions show only if permissions came first.
        waitUntil { vm.permissions.value != null }
    }

    /**
     * The lock screen's prompt cannot be answered under Robolectric: this takes the path its success
     * callback takes (vm.unlock).
     */
    fun unlock() {
        waitFor("Sblocca con impronta o codice")
        rule.runOnIdle { vm.unlock() }
        gone("Sblocca con impronta o codice")
    }

    /** Closes the activity and starts a new one, as a user reopening the app. */
    fun restart() {
        app.pause().stop().destroy()
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    companion object {
        const val EMAIL = "admin@melbefen.test"
        const val PASSWORD = "Melbefen2026!"
    }
}
