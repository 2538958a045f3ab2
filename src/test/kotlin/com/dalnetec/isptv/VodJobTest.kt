/*
 * Drives the video-on-demand screen under Robolectric. Each test signs in and may first seed the
 * session store with a saved position or a player choice. It then launches a vod route and works
 * the on-screen buttons, remote keys and track menus, waiting on shown text and on the paths the
 * test server logs. Results are read back through the session store (positions, watch history) or
 * through the activity Robolectric records as started.
 */
package com.dalnetec.isptv

import android.content.Intent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class VodJobTest : AppTest() {
    /**
     * Blocks on the session store, so it can be polled inside waitFor.
     */
    private fun position(key: String) = runBlocking { app.sessionStore.getPosition(key) }

    /**
     * Opens the track menu behind a button, picks an entry, reopens the menu and waits for the
     * check text; picking "Cerrar" only closes the menu, so the check then shows the choice
     * already in force.
     */
    private fun tracks(button: String, pick: String, check: String) {
        compose.onNodeWithContentDescription(button).performClick()
        compose.onNodeWithText(pick).performClick()
        compose.onNodeWithContentDescription(button).performClick()
        compose.waitForText(check)
    }

    @Test fun playsResumesPausesSeeksSwitchesTracksSavesAndHidesControls() {
        signIn()
        // 120 000 ms is 2:00, so the player should resume there rather than at 0:00.
        runBlocking { app.sessionStore.savePosition("vod-5001", 120_000) }
        launch("vod/vod/5001/mkv")
        compose.waitFor { "/movie/demo/demo/5001.mkv" in server.requests }
        compose.waitForText("1:30:00")
        compose.waitForText("2:00")
        assertEquals(listOf("5001"), runBlocking { app.sessionStore.watchHistory("movies").first() })

        compose.onNodeWithContentDescription("Pausa").performClick()
        compose.onNodeWithContentDescription("+10s").performClick()
        // Playback is paused, so the clock stands still and each 10 s step lands exactly: 2:00 +
        // 10 s = 2:10, then back to 2:00.
        compose.waitForText("2:10")
        compose.onNodeWithContentDescription("-10s").performClick()
        compose.waitForText("2:00")
        // Five rewinds from 2:00 end at 0:00 rather than below it; the single fast-forward that
        // follows shows a 30 s step.
        repeat(5) { compose.onRoot().performKeyInput { pressKey(Key.MediaRewind) } }
        compose.waitForText("0:00")
        compose.onRoot().performKeyInput { pressKey(Key.MediaFastForward) }
        compose.waitForText("0:30")

        tracks("Audio", "English", "English   ✓")
        // After "Automático" the next check expects Español to be the selected audio again.
        compose.onNodeWithText("Automático").performClick()
        tracks("Audio", "Cerrar", "Español   ✓")
        compose.onNodeWithText("Cerrar").performClick()
        tracks("Subtítulos", "English", "English   ✓")
        compose.onNodeWithText("Desactivar").performClick()
        tracks("Subtítulos", "Cerrar", "Español")
        // After "Desactivar", no subtitle entry carries the check mark.
        compose.waitGone("   ✓")
        compose.onNodeWithText("Cerrar").performClick()

        compose.onNodeWithContentDescription("Reanudar").performClick()
        playFor(11)
        Thread.sleep(4_000) // the auto-hide also checks the wall clock
        compose.mainClock.advanceTimeBy(10_500)
        // Playback resumed from 0:30, so the saved position must fall between 30 and 60 s; the
        // wide range absorbs the clock advances above.
        compose.waitFor { position("vod-5001") in 30_000L..60_000L }
        compose.waitGone("Pausa")
        // The controls are hidden by now, and the centre key brings them back.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        compose.waitForText("Pausa")
    }

    @Test fun nearTheEndSeeksStopTwoSecondsShortAndLeavingPast95PercentResetsThePosition() {
        signIn()
        // 580 000 ms is 9:40.
        runBlocking { app.sessionStore.savePosition("vod-5002", 580_000) }
        launch("vod/vod/5002/mp4")
        compose.waitForText("9:40")
        compose.onNodeWithContentDescription("Pausa").performClick()
        compose.onNodeWithContentDescription("+10s").performClick()
        compose.onNodeWithContentDescription("+10s").performClick()
        // Two +10 s steps from 9:40 would pass the end; the seek stops at 9:58, two seconds short
        // of it.
        compose.waitForText("9:58")
        // The first back only dismisses the paused controls; the second leaves the screen, and
        // 9:58 is past 95 %, so the saved position is reset to 0.
        back()
        compose.waitGone("Reanudar")
        back()
        compose.waitFor { position("vod-5002") == 0L }
    }

    /**
     * With the player set to "vlc", the stream URL is handed to VLC through an ACTION_VIEW intent,
     * and the screen is left. The history records the series id 700, not the episode id 7001.
     */
    @Test fun anEpisodeRecordsItsSeriesAndHandsOffToVlc() {
        signIn()
        runBlocking { app.sessionStore.setPlayerType("vlc") }
        launch("vod/series/7001/mp4?seriesId=700")
        compose.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "org.videolan.vlc", intent.action to intent.`package`)
        assertEquals(server.url + "series/demo/demo/7001.mp4", intent.dataString)
        compose.waitFor { nav.currentDestination == null }
        assertEquals(listOf("700"), runBlocking { app.sessionStore.watchHistory("series").first() })
    }
}
