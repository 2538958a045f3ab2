package com.dalnetec.isptv

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.dalnetec.isptv.ui.splash.goFresh
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer
import java.util.concurrent.TimeUnit

/** The stand-in panel and IPTV server on a free port, with the app's panel setting pointed at it. */
fun startStub(port: Int = 0): StubServer = StubServer(port = port).start().also { AppConfig.panelUrl = it.url }

val app: App get() = ApplicationProvider.getApplicationContext()

/** Waits for [done], running the main looper too (view models, the player stand-in and OkHttp replies post there). */
fun ComposeTestRule.waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) = waitUntil(timeoutMs) {
    shadowOf(Looper.getMainLooper()).idle()
    done()
}

/** Waits for a node showing [text]; a timeout reports what the screen shows instead. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) = try {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("\"$text\" not shown; the screen:\n" + onRoot().printToString(99), e)
}

fun ComposeTestRule.waitGone(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

/** Runs the main looper (where view models and the player stand-in post) until [done], or fails. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Moves the clock that the player stand-in's time runs on. */
fun playFor(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

/** The app's nav host ([IsptvApp]) against the stand-in server. */
abstract class AppTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    lateinit var server: StubServer
    lateinit var nav: NavHostController

    @Before fun startServer() {
        server = startStub()
    }

    @After fun stopServer() {
        server.stop()
    }

    /** Stores the account [user] (its password is the same) as an activation does. */
    fun signIn(user: String = "demo") = runBlocking {
        app.sessionStore.saveAccount(server.url, user, user, "123456")
    }

    /** Shows the nav host; with a [route], goes there as the splash does. */
    fun launch(route: String? = null) {
        compose.setContent {
            nav = rememberNavController()
            IsptvApp(nav)
        }
        if (route != null) compose.runOnUiThread { nav.goFresh(route) }
    }

    fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    fun otaVersion(code: Int) = server.data.getAsJsonObject("ota").addProperty("versionCode", code)
}
