package com.dalnetec.isptv

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import stubs.StubServer

/** The stand-in panel and IPTV server on a free port, with the app's panel setting pointed at it. */
fun startStub(): StubServer = StubServer().start().also { AppConfig.panelUrl = it.url }

val app: App get() = ApplicationProvider.getApplicationContext()

/** Stores the account [user] (password = user name) of [server] as an activation would. */
fun signIn(server: StubServer, user: String = "demo") = runBlocking {
    app.sessionStore.saveAccount(server.url, user, user, "123456")
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
