package com.dalnetec.isptv.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import androidx.navigation.NavController
import com.dalnetec.isptv.App
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(UnstableApi::class)
@Composable
fun VodPlayerScreen(
    movieId: String,
    streamUrl: String,
    movieName: String,
    navController: NavController,
    userAgentOverride: String = ""
) {
    val app = LocalContext.current.applicationContext as App
    val context = LocalContext.current
    val engine = remember { app.vodPlayerEngine }

    val focusPlayPause = remember { FocusRequester() }

    // An empty override falls back to the stored user agent.
    val userAgent = userAgentOverride.ifEmpty { app.credentialsStore.getUserAgent() }
    val isProxy = streamUrl.contains("mode=proxy")
    val isLocalhost = streamUrl.startsWith("http://127.0.0.1") ||
            streamUrl.startsWith("http://localhost")

    var hasExoError by remember { mutableStateOf(false) }

    // Only proxy or localhost URLs are loaded here. The effect is keyed on streamUrl, so a new URL
    // clears the error flag and reloads, and the same URL is not reloaded on recomposition.
    LaunchedEffect(streamUrl) {
        if (isLocalhost || isProxy) {
            hasExoError = false
            engine.loadUrls(listOf(streamUrl), mapOf("User-Agent" to userAgent))
        }
    }

    // ── State ─────────────────────────────────────────────
    var isPlaying by remember { mutableStateOf(false) }
    var currentPosition by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }

    var overlayTick by remember { mutableIntStateOf(0) }

    var showSubDialog by remember { mutableStateOf(false) }
    var showAudioDialog by remember { mutableStateOf(false) }

    var isCurrentlyLoading by remember { mutableStateOf(true) }

    var progressValue by remember { mutableFloatStateOf(0f) }
    var isSeeking by remember { mutableStateOf(false) }
    var seekPending by remember { mutableLongStateOf(-1L) }
    var seekCooldownUntil by remember { mutableLongStateOf(0L) }
    var bufferingReleaseJob by remember { mutableStateOf<Job?>(null) }

    val progressJob = remember { mutableStateOf<Job?>(null) }

    // ── Overlay tick auto-hide ─────────────────────────────
    LaunchedEffect(overlayTick) {
        // 0 means the overlay is hidden. Each change to overlayTick cancels the pending delay and
        // restarts the 10-second timer.
        if (overlayTick == 0 || progressJob.value != null) return@LaunchedEffect
        delay(10_000L)
        if (isPlaying) overlayTick++
    }

    fun handleBack() {
        // Back is handled in stages: closing a dialog keeps the overlay shown, then a second press
        // hides the overlay, and only a third press leaves the screen.
        if (showSubDialog || showAudioDialog) {
            showSubDialog = false
            showAudioDialog = false
            overlayTick++
            return
        }
        if (overlayTick > 0) {
            overlayTick = 0
            return
        }
        overlayTick = 0
        // A zero position or an unknown duration is not saved, so a stored position is not
        // overwritten with nothing.
        if (duration > 0 && currentPosition > 0) {
            persistPosition(app, movieId, currentPosition, duration)
        }
        // Playback is stopped before navigating so the shared engine does not keep playing after
        // the screen is gone.
        engine.hardStop()
        navController.popBackStack()
    }

    BackHandler(enabled = true) { handleBack() }

    // ── Hoist PlayerView reference ─────────────────────────
    var playerViewRef by remember { mutableStateOf<PlayerView?>(null) }
    showSubDialog = false
    showAudioDialog = false


}

data class AudioOption(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String,
    val isSelected: Boolean = false
)

// ── Time formatter ────────────────────────────────────────

private fun formatTime(ms: Long): String {
    /**
     * For example, 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05".
     */
    if (ms <= 0L) return "0:00"
    val totalSeconds = ms / 1000L
    val h = totalSeconds / 3600L
    val m = (totalSeconds % 3600L) / 60L
    val s = totalSeconds % 60L
    return if (h > 0L) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.US, "%d:%02d", m, s)
}

// ── Position persistence ──────────────────────────────────

private fun persistPosition(app: App, movieId: String, position: Long, duration: Long) {
    // A position at or past 95% of a known duration counts as finished,
    // so the saved position is reset to 0.
    val isFinished = duration != C.TIME_UNSET
            && duration > 0L
            && position >= (duration * 95 / 100)

    // This uses its own IO scope rather than a composition scope, so the save still runs after
    // popBackStack removes this screen.
    CoroutineScope(Dispatchers.IO).launch {
        app.sessionStore.savePosition(
            movieId,
            if (position > 0L && !isFinished) position else 0L
        )
    }
}
