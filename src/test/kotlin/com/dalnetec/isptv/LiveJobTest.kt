package com.dalnetec.isptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LiveJobTest : AppTest() {
    /** The banner's buttons on a phone: channel list, lock, audio, up, down. */
    private fun button(index: Int) =
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[index]

    private fun playing(id: Int) {
        compose.waitFor { "/live/demo/demo/$id.ts" in server.requests }
        compose.waitGone("Cargando...")
    }

    @Test fun playsZapsSwitchesAudioListsChannelsAndBacksOut() {
        signIn()
        launch("live/102/1")
        playing(102)
        compose.waitForText("Canal Internacional")
        compose.waitFor {
            compose.onAllNodes(hasText("Noticias del Mundo") or hasText("Reportaje Global")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNode(SemanticsMatcher("a time range") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("""\d\d:\d\d - \d\d:\d\d""").matches(it.text) }
        }).assertExists()
        compose.waitForText("A continuación:")
        val progress = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .fetchSemanticsNodes().first().config[SemanticsProperties.ProgressBarRangeInfo]
        assertTrue(progress.current > 0f && progress.current <= 1f)

        button(2).performClick()
        compose.waitForText("Español")
        compose.onNodeWithText("Inglés").performClick()
        compose.waitGone("Cerrar")
        button(2).performClick()
        compose.waitForText("Inglés   ✓")
        compose.onNodeWithText("Cerrar").performClick()

        compose.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        compose.waitForText("Economía TV")
        playing(103)
        button(2).performClick()
        compose.waitForText("Este canal no tiene pistas de audio adicionales.")
        compose.onNodeWithText("Cerrar").performClick()
        compose.waitGone("Cerrar")
        button(3).performClick()
        compose.waitForText("Canal Internacional")

        button(0).performClick()
        compose.onNodeWithText("Noticias 24").performClick()
        playing(101)
        button(0).performClick()
        compose.waitForText("Canales")
        back()
        compose.waitGone("Canales")
        back()
        compose.waitGone("Noticias 24")
        back()
        compose.waitFor { nav.currentDestination?.route != "live/{streamId}/{catId}" }
    }

    @Test fun aStoredHlsFormatPlaysTheM3u8Stream() {
        signIn()
        runBlocking { app.sessionStore.setStreamFormat("hls") }
        launch("live/102/1")
        compose.waitFor { "/live/demo/demo/102.m3u8" in server.requests }
    }

    @Test fun aRefusedStreamShowsOfflineAndRetriesEvery20s() {
        signIn()
        launch("live/202/2")
        compose.waitForText("Canal no disponible")
        val tries = server.requests.count { it == "/live/demo/demo/202.ts" }
        compose.mainClock.advanceTimeBy(21_000)
        compose.waitFor { server.requests.count { it == "/live/demo/demo/202.ts" } > tries }
        compose.onAllNodesWithText("Canal no disponible").fetchSemanticsNodes().let { assertNotEquals(0, it.size) }
    }
}
