/*
 * Plays a movie or series episode: it resolves the stream URL, waits for the VLC video layout to
 * attach and for the player preference to load, then either hands the URL to an external player or
 * loads it into a remembered libVLC MediaPlayer with a resume offset. Several coroutine effects
 * share that one player: one polls time and length every 500 ms for the progress bar, one saves
 * the position every 10 s, and a lifecycle observer pauses playback in the background. Control
 * visibility, focus, lock and the gesture indicator are Compose state values that remote keys,
 * touch gestures and timers all read and write. The audio and subtitle dialogs list libVLC tracks
 * and apply the chosen one, and persistPosition stores the watch position, resetting it to zero
 * near the end.
 */
package com.dalnetec.isptv.ui.player

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.navigation.NavController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.core.deviceType
import com.dalnetec.isptv.player.VlcProvider
import com.dalnetec.isptv.player.preferExoPlayer
import com.dalnetec.isptv.player.vlcUseTextureView
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

// Persist watch position every 10 s.
private const val POS_SAVE_INTERVAL_MS = 10_000L

/**
 * Plays a movie or a series episode with libVLC and draws the playback controls overlay.
 */
@Composable
fun VodPlayerScreen(
    type: String, // "vod" for a movie; otherwise an episode
    id: String,
    ext: String,
    navController: NavController,
    seriesId: String = "",
) {
    // The cast below requires the application context to be an App; any other Application class
    // throws ClassCastException here.
    val context = LocalContext.current
    val app = context.applicationContext as App
    // The key is shared by the resume read and every save. For example, type "vod" with id "123"
    // gives "vod-123", and any other type with the same id gives "ep-123".
    val posKey = "${if (type == "vod") "vod-" else "ep-"}$id"

    // Record in watch history
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition. A movie records its own id, while an
        // episode records its seriesId, so an episode opened with a blank seriesId adds nothing to
        // the history.
        if (type == "vod") app.sessionStore.addToWatchHistory("movies", id)
        else if (seriesId.isNotBlank()) app.sessionStore.addToWatchHistory("series", seriesId)
    }
    // Resolve the stream URL
    val url by produceState("") {
        // The state starts as an empty string, which keeps the playback effect idle until the
        // repository returns. Any type other than "vod" is resolved as an episode.
        value = if (type != "vod") app.contentRepository.episodeUrl(id, ext)
        else app.contentRepository.movieUrl(id, ext)
    }
    // "pending" is a placeholder until first() delivers the stored preference. The playback effect
    // does not start while it holds that value.
    val playerType by produceState("pending") { value = app.sessionStore.playerType.first() }
    /** Set once the [VLCVideoLayout] is attached; playback waits for it. */
    val vlcLayoutReady = remember { mutableStateOf(false) }

    // One player per screen instance, kept across recompositions. The dispose effect below stops
    // and releases it.
    val vlc = remember {
        VlcProvider.get(context).let { lib -> MediaPlayer(lib) }
    }

    // Restarts whenever the URL, the preference or the layout flag changes. Playback begins only
    // after all three are ready, in whichever order they arrive.
    LaunchedEffect(url, playerType, vlcLayoutReady.value) {
        if (!vlcLayoutReady.value || url.isBlank() || playerType == "pending") return@LaunchedEffect
        // If the preference is "vlc" and ExternalPlayer.launch returns true, the in-app player is
        // stopped and the screen closes. If the launch returns false, playback falls through to
        // the in-app player.
        if (playerType == "vlc" && ExternalPlayer.launch(context, url, "")) {
            vlc.stop()
            navController.popBackStack()
            return@LaunchedEffect
        }
        // The saved position is read before the Media is built so it can feed the start-time
        // option.
        val resumeMs = app.sessionStore.getPosition(posKey)
        // Stops any earlier media first, because this effect can run again after playback has
        // already started.
        vlc.stop()
        val m = Media(VlcProvider.get(context), Uri.parse(url)).apply {
            // preferExoPlayer() → software decoding with RV32 chroma; otherwise hardware decoding.
            setHWDecoderEnabled(!preferExoPlayer(), false)
            if (preferExoPlayer()) addOption(":android-display-chroma=RV32")
            // 1 s network cache.
            addOption(":network-caching=1000")
            // Resume from the saved position once past the first minute.
            if (resumeMs > 60_000L) addOption(":start-time=${resumeMs / 1000.0}")
        }
        // The player takes the media before the local reference is released on the next line.
        vlc.media = m
        m.release() // the player keeps its own reference
        vlc.play()
    }

    // Periodic save + on dispose
    LaunchedEffect(vlc) {
        // Loops until the effect is cancelled when the screen leaves composition. The delay comes
        // first, so the first save happens about 10 s after start.
        while (true) {
            delay(POS_SAVE_INTERVAL_MS)
            // Sends the raw time and length; persistPosition decides whether to keep the position
            // or reset it to zero.
            persistPosition(app, posKey, vlc.time, vlc.length)
        }
    }
    // Cleanup order matters: the final position is read before stop() and release(), because a
    // released player can no longer be queried.
    DisposableEffect(Unit) {
        onDispose {
            persistPosition(app, posKey, vlc.time, vlc.length)
            vlc.stop()
            vlc.release()
        }
    }

    val view = LocalView.current
    DisposableEffect(Unit) {
        // Keeps the display awake while this screen is shown, and the flag is cleared on dispose.
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, vlc) {
        // Pause playback while the app is in the background and resume it on return.
        var pausedByUs = false
        // pausedByUs makes ON_START resume only playback that ON_STOP paused, so a pause the user
        // made before backgrounding stays paused.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Skipped in picture-in-picture, so video keeps playing in the small window while
                // the activity is stopped.
                Lifecycle.Event.ON_STOP -> if (!PipState.inPip && vlc.isPlaying) {
                    pausedByUs = true
                    vlc.pause()
                }
                Lifecycle.Event.ON_START -> if (pausedByUs) {
                    pausedByUs = false
                    vlc.play()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Device type is computed once; it chooses between the touch gesture modifier and the simple
    // click modifier, and it shows the lock and back buttons.
    val isMobile = remember { context.deviceType() == DeviceType.MOBILE }
    // May be null; the brightness gesture falls back to 0.5 and skips setting brightness when
    // there is no activity.
    val activity = remember { context.findActivity() }

    MobilePlayerEffects()

    // While locked, gesture detection stops, the controls overlay is hidden and a full-screen
    // layer takes every tap.
    val locked = remember { mutableStateOf(false) }
    val unlockHint = remember { mutableStateOf(false) }
    val gesture = remember { mutableStateOf("") }
    val gestureLevel = remember { mutableStateOf(0f) }
    // Counter bumped on each drag step so the indicator's hide timer restarts even when the
    // gesture name is unchanged.
    val gestureTick = remember { mutableStateOf(0) }
    // Hides the unlock hint 3 s after it appears. Setting it to true while it is already true does
    // not restart the timer, because the key value does not change.
    LaunchedEffect(unlockHint.value) {
        if (unlockHint.value) {
            delay(3000)
            unlockHint.value = false
        }
    }
    // Keyed on the tick, so each drag event cancels and restarts the 900 ms countdown, and the
    // indicator disappears 900 ms after the last movement.
    LaunchedEffect(gestureTick.value) {
        if (gesture.value.isNotEmpty()) {
            delay(900)
            gesture.value = ""
        }
    }

    // Controls state
    val visibleState = remember { mutableStateOf(true) }
    // Every interaction writes a new time here, which restarts the auto-hide effect below.
    val lastInteractionState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val pausedState = remember { mutableStateOf(false) }
    val showAudioState = remember { mutableStateOf(false) }
    val showSubsState = remember { mutableStateOf(false) }

    // nowState and durState are filled by the polling loop and read by the progress bar and time
    // labels.
    val nowState = remember { mutableLongStateOf(0L) }
    val durState = remember { mutableLongStateOf(0L) }

    // Auto-hide controls about 4 s after the last interaction, unless paused.
    LaunchedEffect(visibleState.value, lastInteractionState.longValue, pausedState.value) {
        // Paused playback keeps the controls visible indefinitely.
        if (!visibleState.value || pausedState.value) return@LaunchedEffect
        delay(4_000)
        // Example: an interaction at t=0 wakes this check at t=4000, the gap 4000 is at least
        // 3900, and the controls hide. A newer interaction changes the key, cancels this run and
        // starts a fresh 4 s wait.
        if (System.currentTimeMillis() - lastInteractionState.longValue >= 3_900) {
            visibleState.value = false
        }
    }

    // Poll player position
    LaunchedEffect(vlc) {
        while (true) {
            nowState.longValue = vlc.time
            val len = vlc.length
            // An unset length is stored as 0, which makes the progress bar read 0 and the duration
            // label show "0:00".
            durState.longValue = if (len == C.TIME_UNSET) 0L else len
            // Polls twice a second, so the progress bar and time labels update in half-second
            // steps.
            delay(500)
        }
    }

    /** Root focus target, so remote keys reach the key handler while the controls are hidden. */
    val rootFocus = remember { FocusRequester() }

    /** Focus target for the pause button when the controls are shown. */
    val pauseFocus = remember { FocusRequester() }
    // Used by the non-mobile click modifier with no indication, so tapping the video shows no
    // ripple.
    val interactionSource = remember { MutableInteractionSource() }

    // Give the root focus so remote keys reach the key handler.
    LaunchedEffect(Unit) {
        // runCatching absorbs the exception requestFocus throws if the requester is not yet
        // attached to a focusable node.
        runCatching { rootFocus.requestFocus() }
    }

    LaunchedEffect(visibleState.value) {
        // The short delay gives the overlay a frame to compose, so pauseFocus is attached before
        // it is asked for focus. When the controls hide, focus returns to the root so keys still
        // arrive.
        delay(50)
        if (visibleState.value) runCatching { pauseFocus.requestFocus() }
        else runCatching { rootFocus.requestFocus() }
    }

    LaunchedEffect(showAudioState.value, showSubsState.value) {
        // When a track dialog closes and the controls are still shown, focus goes back to the
        // pause button instead of being lost.
        if (showAudioState.value || showSubsState.value || !visibleState.value) return@LaunchedEffect
        delay(50)
        runCatching { pauseFocus.requestFocus() }
    }

    // Back closes the innermost layer first: the audio dialog, then the subtitle dialog, then the
    // unlock hint when locked, then the controls. Only when none of these apply does it leave the
    // screen.
    BackHandler {
        if (showAudioState.value) {
            showAudioState.value = false
        } else if (showSubsState.value) {
            showSubsState.value = false
        } else if (locked.value) {
            unlockHint.value = true
        } else if (visibleState.value) {
            visibleState.value = false
        } else {
            navController.popBackStack()
        }
    }

    // Remote keys: media keys act directly; D-pad keys reveal hidden controls and otherwise
    // go on to the focused control.
    val keyMod = Modifier
        .fillMaxSize()
        .background(Color.Black)
        .focusRequester(rootFocus)
        .focusable()
        .onPreviewKeyEvent { ev ->
            if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Returning true consumes the key; returning false lets it continue to the focused
            // control.
            when (ev.key) {
                // Every play, pause and play-pause media key goes to the same toggle.
                Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                    togglePause(vlc, pausedState, visibleState, lastInteractionState); true
                }
                // Remote media keys seek 30 s, three times the 10 s step of the on-screen buttons
                // and double taps.
                Key.MediaRewind -> { seekBy(vlc, visibleState, lastInteractionState, -30_000); true }
                Key.MediaFastForward, Key.MediaNext -> {
                    seekBy(vlc, visibleState, lastInteractionState, 30_000); true
                }
                // The menu key opens the audio dialog and also shows the controls.
                Key.Menu -> { showAudioState.value = true; poke(visibleState, lastInteractionState); true }
                Key.DirectionCenter, Key.Enter, Key.DirectionLeft, Key.DirectionRight,
                Key.DirectionUp, Key.DirectionDown -> {
                    // With the controls visible, the key passes on so focus moves or the focused
                    // button clicks, and the timestamp update delays auto-hide. With the controls
                    // hidden, the first press only reveals them and is consumed.
                    if (visibleState.value) {
                        lastInteractionState.longValue = System.currentTimeMillis()
                        false
                    } else {
                        poke(visibleState, lastInteractionState)
                        true
                    }
                }
                else -> false
            }
        }

    // Mobile: double-tap seeks or pauses, tap toggles the controls, vertical drags set
    // brightness (left) and volume (right). Other devices: tap toggles the controls.
    val gestureMod = if (isMobile) {
        Modifier
            .pointerInput(locked.value) {
                // Keyed on the lock flag, so gesture detection restarts when locking changes;
                // while locked the block returns at once and no tap or double tap is detected.
                if (locked.value) return@pointerInput
                detectTapGestures(
                    onDoubleTap = { off ->
                        when {
                            // The screen is split into thirds. For example, at width 1080 a double
                            // tap with x below 360 seeks back, x above 720 seeks forward, and
                            // anything in between toggles pause.
                            off.x < size.width / 3f -> seekBy(vlc, visibleState, lastInteractionState, -10_000)
                            off.x > size.width * 2f / 3f -> seekBy(vlc, visibleState, lastInteractionState, 10_000)
                            else -> togglePause(vlc, pausedState, visibleState, lastInteractionState)
                        }
                    },
                    onTap = {
                        if (visibleState.value) visibleState.value = false
                        else poke(visibleState, lastInteractionState)
                    },
                )
            }
            .pointerInput(locked.value) {
                if (locked.value) return@pointerInput
                // side (-1 left, 1 right, 0 middle) and base (the current level) are set at drag
                // start and kept for the rest of that drag.
                var side = 0
                var base = 0f
                detectVerticalDragGestures(
                    onDragStart = { off ->
                        side = when {
                            off.x < size.width / 3f -> -1
                            off.x > size.width * 2f / 3f -> 1
                            else -> 0
                        }
                        base = when (side) {
                            -1 -> activity?.let { currentBrightness(it) } ?: 0.5f
                            // Right-side drags start from the current volume level as read by
                            // currentVolumeLevel.
                            1 -> currentVolumeLevel(context)
                            else -> 0f
                        }
                    },
                    onVerticalDrag = { change, drag ->
                        change.consume()
                        val delta = -drag / (size.height * 0.8f)
                        when (side) {
                            -1 -> {
                                // The drag value is the change since the last event, so base is
                                // updated each time. Example: height 2000 gives a scale of 1600
                                // px; dragging up 400 px adds 0.25, moving 0.5 to 0.75, and the
                                // result is clamped to 0..1.
                                val v = (base + delta).coerceIn(0f, 1f)
                                base = v
                                activity?.let { setBrightness(it, v) }
                                gesture.value = "bright"
                                gestureLevel.value = v
                                // Bumping the tick shows the indicator and restarts its 900 ms
                                // hide timer.
                                gestureTick.value += 1
                            }
                            1 -> {
                                // The volume follows the same scaling and clamping as brightness,
                                // but writes through setVolumeLevel.
                                val v = (base + delta).coerceIn(0f, 1f)
                                base = v
                                setVolumeLevel(context, v)
                                gesture.value = "vol"
                                gestureLevel.value = v
                                gestureTick.value += 1
                            }
                        }
                    },
                )
            }
    } else {
        // On non-touch devices, a click on the video toggles the controls the same way a tap does
        // on mobile.
        Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
        ) {
            if (visibleState.value) visibleState.value = false else poke(visibleState, lastInteractionState)
        }
    }

    Box(
        modifier = keyMod.then(gestureMod),
    ) {
        // The factory runs once. It attaches the player's video output to the new layout and then
        // raises the flag that lets the playback effect load media.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                VLCVideoLayout(ctx).also {
                    vlc.attachViews(it, null, true, vlcUseTextureView(ctx))
                    // Media is loaded in a separate effect once this flag flips.
                    vlcLayoutReady.value = true
                }
            },
        )

        // Controls overlay; hidden in picture-in-picture and while the screen is locked.
        if (visibleState.value && !PipState.inPip && !locked.value) {
            // Controls are pinned to the bottom over a gradient. The button row, progress bar and
            // time labels are drawn only while this block is composed.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(listOf(Color.Transparent, Color(0xE6000000))),
                    )
                    .padding(horizontal = 40.dp, vertical = 22.dp),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        // Up/down does not move focus out of the button row.
                        .focusProperties {
                            // Up and down are cancelled at the row's edge, so the remote's
                            // vertical keys cannot move focus off the buttons; left and right keep
                            // default traversal.
                            exit = { out ->
                                when (out) {
                                    FocusDirection.Up, FocusDirection.Down -> FocusRequester.Cancel
                                    else -> FocusRequester.Default
                                }
                            }
                        },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OverlayButton(Icons.Default.Replay10, "-10s") {
                        seekBy(vlc, visibleState, lastInteractionState, -10_000)
                    }
                    Spacer(Modifier.width(18.dp))
                    OverlayButton(
                        icon = if (pausedState.value) Icons.Default.PlayArrow else Icons.Default.Pause,
                        label = if (pausedState.value) "Reanudar" else "Pausa",
                        primary = true,
                        focusRequester = pauseFocus,
                    ) { togglePause(vlc, pausedState, visibleState, lastInteractionState) }
                    Spacer(Modifier.width(18.dp))
                    OverlayButton(Icons.Default.Forward10, "+10s") {
                        seekBy(vlc, visibleState, lastInteractionState, 10_000)
                    }
                    Spacer(Modifier.width(40.dp))
                    OverlayButton(Icons.Default.Language, "Audio") {
                        showAudioState.value = true
                        poke(visibleState, lastInteractionState)
                    }
                    Spacer(Modifier.width(18.dp))
                    OverlayButton(Icons.Default.ClosedCaption, "Subtítulos") {
                        showSubsState.value = true
                        poke(visibleState, lastInteractionState)
                    }
                    // The lock button appears only on mobile, where the touch gestures it blocks
                    // are active.
                    if (isMobile) {
                        Spacer(Modifier.width(18.dp))
                        OverlayButton(Icons.Default.Lock, "Bloquear") {
                            locked.value = true
                            // Locking also hides the controls, and the lock layer below then takes
                            // all taps.
                            visibleState.value = false
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))

                // Example: now 30000 ms and duration 120000 ms give 0.25. A zero duration gives 0,
                // and values past the end are clamped to 1.
                val pct = if (durState.longValue > 0) {
                    (nowState.longValue.toFloat() / durState.longValue).coerceIn(0f, 1f)
                } else 0f
                LinearProgressIndicator(
                    progress = { pct },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                    color = Color(0xFFF6D400),
                    trackColor = Color(0x33FFFFFF),
                )
                Spacer(Modifier.height(6.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text(formatTime(nowState.longValue), color = Color.White, fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    // Shows the polled length, or "0:00" while the length is unknown.
                    Text(formatTime(durState.longValue), color = Color(0xFF8A93A5), fontSize = 13.sp)
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    "◄ ► elegir   ·   OK seleccionar   ·   ⏪ ⏩ saltar 30s",
                    color = Color(0x998A93A5),
                    fontSize = 11.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }
        }

        // ---- Mobile overlays: back button, gesture HUD, lock screen ---------------------

        // Back button (top-left) — gives the mobile app a way back to browsing.
        if (isMobile && visibleState.value && !locked.value && !PipState.inPip) {
            // Mobile only, shown together with the controls; it leaves the screen directly instead
            // of going through the back handler's layers.
            IconButton(
                onClick = { navController.popBackStack() },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(14.dp)
                    .background(Color(0x66000000), CircleShape),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    tint = Color.White,
                )
            }
        }

        // Brightness / volume gesture indicator (appears briefly while dragging a side).
        if (gesture.value.isNotEmpty() && !PipState.inPip) {
            // Shown while a brightness or volume drag is active, and hidden in picture-in-picture.
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 30.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xCC10141B))
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // "vol" picks the volume icon; any other non-empty name, in practice "bright",
                // picks the brightness icon.
                Icon(
                    imageVector = if (gesture.value == "vol") Icons.AutoMirrored.Filled.VolumeUp else Icons.Default.LightMode,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFFF6D400),
                )
                Spacer(Modifier.width(10.dp))
                LinearProgressIndicator(
                    progress = { gestureLevel.value },
                    modifier = Modifier
                        .width(120.dp)
                        .height(4.dp),
                    color = Color(0xFFF6D400),
                    trackColor = Color(0x33FFFFFF),
                )
            }
        }

        // Lock layer: captures taps so nothing reaches the player and shows an unlock hint.
        if (locked.value) {
            // Drawn last in the Box, so it sits above the video and controls, and its clickable
            // takes every tap before the gesture modifiers can see it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        // Any tap only reveals the hint; unlocking needs a second tap on the hint
                        // itself.
                        unlockHint.value = true
                    },
            ) {
                if (unlockHint.value) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 28.dp)
                            .clip(RoundedCornerShape(22.dp))
                            .background(Color(0xE610141B))
                            .clickable {
                                // Tapping the hint clears both the lock and the hint, so gesture
                                // detection restarts through the pointerInput key.
                                locked.value = false
                                unlockHint.value = false
                            }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Default.Lock,
                            contentDescription = "Desbloquear",
                            modifier = Modifier.size(18.dp),
                            tint = Color(0xFFF6D400),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Toca para desbloquear", color = Color.White, fontSize = 13.sp)
                    }
                }
            }
        }
    }

    // ---- Audio / subtitle dialogs (VLC-backed) -------------------------------------------
    if (showAudioState.value) {
        // Track options are read from the player on each recomposition while the dialog is open,
        // so the checkmark reflects the current selection.
        val opts = vlc.vodTrackOptions(C.TRACK_TYPE_AUDIO)
        // The automatic choice selects the first audio track with a non-negative id, the same
        // filter the options list uses.
        TrackDialog(
            title = "Idioma de audio",
            options = opts,
            emptyText = "Esta película no tiene pistas de audio adicionales.",
            onSelect = { vlc.applyVodTrack(it, C.TRACK_TYPE_AUDIO); showAudioState.value = false },
            onAuto = {
                vlc.audioTracks?.firstOrNull { it.id >= 0 }?.let { vlc.setAudioTrack(it.id) }
                showAudioState.value = false
            },
            autoLabel = "Automático",
            onDismiss = { showAudioState.value = false },
        )
    }
    if (showSubsState.value) {
        // For subtitles, the automatic button is labelled "Desactivar" and sets track -1 to turn
        // subtitles off.
        val opts = vlc.vodTrackOptions(C.TRACK_TYPE_TEXT)
        TrackDialog(
            title = "Subtítulos",
            options = opts,
            emptyText = "Esta película no tiene subtítulos disponibles.",
            onSelect = { vlc.applyVodTrack(it, C.TRACK_TYPE_TEXT); showSubsState.value = false },
            onAuto = {
                vlc.setSpuTrack(-1)
                showSubsState.value = false
            },
            autoLabel = "Desactivar",
            onDismiss = { showSubsState.value = false },
        )
    }
}

/** A track of the VOD audio or subtitle dialog; [trackId] is the libVLC track id. */
data class VodTrackOption(val trackId: Int, val label: String, val selected: Boolean)

// C.TRACK_TYPE_AUDIO selects audio tracks; any other type selects subtitle tracks.
private fun MediaPlayer.vodTrackOptions(type: Int): List<VodTrackOption> {
    /**
     * Only C.TRACK_TYPE_AUDIO reads audio tracks; every other type value reads subtitle (SPU)
     * tracks.
     */
    val isAudio = type == C.TRACK_TYPE_AUDIO
    /**
     * A null track array from the player becomes an empty list, which makes the dialog show its
     * empty text.
     */
    val vlcTracks = (if (isAudio) audioTracks else spuTracks).orEmpty()
    val selectedId = if (isAudio) audioTrack else spuTrack
    /**
     * Tracks with negative ids are dropped. A null or blank name falls back to "Pista" plus the
     * id, for example "Pista 3", and the track whose id matches the current selection is marked as
     * selected.
     */
    return vlcTracks
        .filter { it.id >= 0 }
        .map { track ->
            VodTrackOption(track.id, track.name.orEmpty().ifBlank { "Pista ${track.id}" }, track.id == selectedId)
        }
}

/**
 * The confirm button runs onAuto and the dismiss button closes the dialog. Rows are drawn only
 * when options is not empty.
 */
@Composable
private fun TrackDialog(title: String, options: List<VodTrackOption>, emptyText: String, onSelect: (VodTrackOption) -> Unit, onAuto: () -> Unit, autoLabel: String, onDismiss: () -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = onAuto) { Text(autoLabel) } }, dismissButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } }, title = { Text(title) }, text = {
        if (options.isEmpty()) Text(emptyText) else Column {
            // Each row keeps its own focus flag, which switches the row to a light background with
            // black text while it has focus.
            options.forEach { option ->
                var focused by remember { mutableStateOf(false) }
                // The selected track gets a checkmark and bold text; picking any row calls
                // onSelect with that option.
                Text(
                    text = if (option.selected) "${option.label}   ✓" else option.label,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp).clip(RoundedCornerShape(8.dp)).background(if (focused) Color(0xFFE9EDF2) else Color.Transparent).onFocusChanged { focused = it.isFocused }.clickable { onSelect(option) }.padding(horizontal = 12.dp, vertical = 9.dp),
                    color = if (focused) Color.Black else if (option.selected) Color.White else Color(0xFFB6BFCE),
                    fontSize = 15.sp,
                    fontWeight = if (option.selected) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }, containerColor = Color(0xFF10141B), titleContentColor = Color.White, textContentColor = Color(0xFFB6BFCE))
}

/**
 * Routes the option's libVLC id to the audio or subtitle setter, with the same
 * audio-or-else-subtitle split as vodTrackOptions.
 */
private fun MediaPlayer.applyVodTrack(opt: VodTrackOption, type: Int) {
    if (type == C.TRACK_TYPE_AUDIO) setAudioTrack(opt.trackId) else setSpuTrack(opt.trackId)
}

/**
 * A track choice with an id, a label and a selected flag that defaults to false.
 */
data class AudioOption(
    val id: Int,
    val label: String,
    val selected: Boolean = false
)

// ── Time formatter ────────────────────────────────────────

private fun formatTime(ms: Long): String {
    /**
     * Zero and negative times, including an unknown length stored as 0, both display "0:00".
     */
    if (ms <= 0L) return "0:00"
    val totalSeconds = ms / 1000L
    val h = totalSeconds / 3600L
    val m = (totalSeconds % 3600L) / 60L
    val s = totalSeconds % 60L
    /**
     * Example: 3725000 ms is 3725 s, giving h=1, m=2, s=5 and "1:02:05". 65000 ms gives "1:05".
     * Locale.US keeps the digits ASCII.
     */
    return if (h > 0L) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.US, "%d:%02d", m, s)
}

// ── Position persistence ──────────────────────────────────

private fun persistPosition(app: App, posKey: String, position: Long, duration: Long) {
    // A position at or past 95% of a known duration counts as finished,
    // so the saved position is reset to 0.
    val isFinished = duration != C.TIME_UNSET
            && duration > 0L
            && position >= (duration * 95 / 100)

    // The save runs on an IO coroutine, so callers such as onDispose do not wait for it. Example:
    // with duration 100000, position 96000 is past 95000 and is saved as 0, while position 50000
    // is saved as is.
    CoroutineScope(Dispatchers.IO).launch {
        app.sessionStore.savePosition(
            posKey,
            if (position > 0L && !isFinished) position else 0L
        )
    }
}
