/*
 * Shows a full-screen live TV player for one channel, with a view model supplying the current
 * channel, channel list, EPG data and banner state. It first reads the stored player type and
 * stream format, then either hands the stream URL to an external app or embeds VlcLivePlayer. A
 * stall watchdog and an error retry loop both bump a shared counter that makes the embedded player
 * reconnect. Touch gestures, a lock mode, a channel panel and an audio track dialog sit as
 * overlays in one Box. The back key closes those layers one at a time before leaving the screen.
 */
package com.dalnetec.isptv.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Lock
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.core.TimeUtils
import com.dalnetec.isptv.core.deviceType
import com.dalnetec.isptv.data.xtream.StreamUrls
import com.dalnetec.isptv.player.VlcLivePlayer
import com.dalnetec.isptv.ui.theme.LocalBranding
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.videolan.libvlc.MediaPlayer
import java.util.Locale
import kotlin.math.abs

@Composable
fun LivePlayerScreen(streamId: String, catId: String, navController: NavController) {
    val context = LocalContext.current
    val app = context.applicationContext as App
    val branding = LocalBranding.current

    // viewModel() returns the instance already held by the current ViewModelStoreOwner, so the
    // initializer runs only when none exists and recompositions keep the same view model with the
    // streamId and catId it was first built with.
    val vm = viewModel<LivePlayerViewModel>(
        factory = viewModelFactory {
            initializer { LivePlayerViewModel(app.homeRepository, app.brandingRepository, streamId, catId) }
        },
    )

    // Remembered once, because the device type does not change while the screen is shown.
    val isMobile = remember { context.deviceType() == DeviceType.MOBILE }
    // May be null, and every brightness call below checks for that first.
    val activity = remember { context.findActivity() }

    MobilePlayerEffects()

    // While true, the drag handler is not installed, the banner, channel panel and back button are
    // hidden, and a full-screen layer catches taps.
    var locked by remember { mutableStateOf(false) }
    var showUnlockHint by remember { mutableStateOf(false) }
    var showChannels by remember { mutableStateOf(false) }
    // Brightness / volume gesture indicator: "bright", "vol" or "" when hidden.
    var gestureKind by remember { mutableStateOf("") }
    // Always between 0 and 1, because both gesture zones clamp it before storing it.
    var gestureLevel by remember { mutableStateOf(0f) }
    // Only a counter used as an effect key, so each gesture step cancels the pending hide and
    // starts a new one.
    var gestureTick by remember { mutableStateOf(0) }

    // Keyed on the flag itself, so setting it to true again while it is already true does not
    // restart the 3 s timer, and clearing it early cancels the timer.
    LaunchedEffect(showUnlockHint) {
        if (showUnlockHint) {
            delay(3000)
            showUnlockHint = false
        }
    }
    // Every new gesture step restarts the hide timer.
    LaunchedEffect(gestureTick) {
        if (gestureKind.isNotEmpty()) {
            // Example: steps at 0 ms and 500 ms leave the indicator visible until 1400 ms, because
            // the second tick cancels the first wait.
            delay(900)
            gestureKind = ""
        }
    }

    // Set through VlcLivePlayer's onError, and it drives both the unavailable overlay and the
    // retry loop below.
    var playbackError by remember { mutableStateOf(false) }
    // Starts true so the loading text shows from the first frame until the player reports
    // otherwise.
    var loading by remember { mutableStateOf(true) }
    // "pending" until the stored preference is read, so neither player starts too early.
    var playerType by remember { mutableStateOf("pending") }
    // first() takes only the stored value present now, so later changes to the preference do not
    // affect this screen.
    LaunchedEffect(Unit) { playerType = app.sessionStore.playerType.first() }

    val current = vm.current
    var streamFormat by remember { mutableStateOf("ts") }
    // Read once like the player type, and until it arrives the "ts" default is in effect.
    LaunchedEffect(Unit) { streamFormat = app.sessionStore.streamFormat.first() }
    // Anything but "m3u8" or its older name "hls" prefers TS, and that includes the "ts" default
    // used before the stored value loads.
    val preferTs = streamFormat != "m3u8" && streamFormat != "hls"
    // Recomputed only when the channel id or the format preference changes, and it gets an empty
    // URL while no channel is loaded.
    val urls = remember(current?.id, preferTs) { StreamUrls.liveFallbacks(current?.url ?: "", preferTs) }
    // Only the first candidate is played, with an empty string when the list is empty.
    val vlcUrl = urls.firstOrNull() ?: ""

    // Filled by VlcLivePlayer's onPlayerReady, and read by the stall watchdog and the audio
    // dialog.
    var vlcPlayerRef by remember { mutableStateOf<MediaPlayer?>(null) }
    // Bumped to make the embedded player reconnect.
    var retuneTick by remember { mutableStateOf(0) }

    // Hand the stream to the external VLC app when that player is chosen.
    LaunchedEffect(current?.id, playerType, vlcUrl) {
        // The screen is popped only when ExternalPlayer.launch returns true; otherwise the
        // embedded player keeps playing, since it is gated only on "pending".
        if (playerType == "vlc" && current != null && vlcUrl.isNotBlank() &&
            ExternalPlayer.launch(context, vlcUrl, current.name)
        ) {
            navController.popBackStack()
        }
    }

    var showAudioDialog by remember { mutableStateOf(false) }

    // Priority order: channel panel, audio dialog, lock hint, banner, and only then leaving the
    // screen. While locked, back never leaves the screen.
    BackHandler {
        if (showChannels) {
            showChannels = false
        } else if (showAudioDialog) {
            showAudioDialog = false
        } else if (locked) {
            showUnlockHint = true
        } else if (vm.bannerVisible) {
            vm.toggleBanner()
        } else {
            navController.popBackStack()
        }
    }

    val focusRequester = remember { FocusRequester() }
    // Runs once so D-pad and channel keys reach the Box's onKeyEvent without the user first moving
    // focus.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    val view = LocalView.current
    // The screen stays on only while this screen is composed, and the flag is cleared on dispose.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Stall watchdog: playing but the clock not moving for two checks in a row → retune.
    LaunchedEffect(vlcPlayerRef, current?.id) {
        // The loop restarts with fresh counters whenever the player reference or the channel
        // changes, and it does nothing until a player exists.
        val player = vlcPlayerRef ?: return@LaunchedEffect
        var lastTime = -1L
        var stalls = 0
        while (true) {
            // Example: the clock freezes at 5000 ms. One check sees 5000 after it was moving
            // (stalls 0), the next sees 5000 again (stalls 1), the third sees 5000 again (stalls
            // 2) and retunes, so a freeze is caught within about 30 to 45 s.
            delay(15000)
            // A failed query counts as -1, so two failed reads in a row while playing also count
            // as a stall.
            val time = runCatching { player.time }.getOrDefault(-1L)
            val playing = runCatching { player.isPlaying }.getOrDefault(false)
            if (playing && time == lastTime) {
                if (++stalls >= 2) {
                    retuneTick++
                    stalls = 0
                }
            } else {
                stalls = 0
            }
            lastTime = time
        }
    }

    // Keep retrying while the channel is reported as unavailable.
    LaunchedEffect(playbackError) {
        // Bumps the retune counter every 20 s; the effect is cancelled and restarted as soon as
        // playbackError changes, so clearing it stops the loop.
        while (playbackError) {
            delay(20000)
            retuneTick++
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown || showAudioDialog) return@onKeyEvent false
                when (event.key) {
                    // Up passes -1 and down passes 1 to zap, which is the opposite of the
                    // middle-zone swipe below.
                    Key.DirectionUp, Key.ChannelUp -> { vm.zap(-1); true }
                    Key.DirectionDown, Key.ChannelDown -> { vm.zap(1); true }
                    Key.DirectionCenter, Key.Enter -> { vm.toggleBanner(); true }
                    else -> false
                }
            }
            .pointerInput(isMobile, locked) {
                // Keyed on isMobile and locked so the detector is torn down and reinstalled when
                // the lock changes; when locked, no handler is installed at all.
                if (!isMobile || locked) return@pointerInput
                // Left third: brightness, right third: volume, middle: vertical swipe zaps.
                var zone = 0
                var dragY = 0f
                var level = 0f
                detectVerticalDragGestures(
                    onDragStart = { offset ->
                        zone = when {
                            // Example: with a width of 1080 px, drags starting left of 360 px
                            // adjust brightness, right of 720 px adjust volume, and anything
                            // between is a zap swipe.
                            offset.x < size.width / 3f -> -1
                            offset.x > size.width * 2f / 3f -> 1
                            else -> 0
                        }
                        dragY = 0f
                        level = when (zone) {
                            -1 -> if (activity != null) currentBrightness(activity) else 0.5f
                            1 -> currentVolumeLevel(context)
                            else -> 0f
                        }
                    },
                    onDragEnd = {
                        if (zone == 0 && abs(dragY) > size.height / 5f) {
                            vm.zap(if (dragY < 0f) 1 else -1)
                        }
                    },
                    onVerticalDrag = { change, amount ->
                        change.consume()
                        dragY += amount
                        val delta = -amount / (size.height * 0.8f)
                        when (zone) {
                            -1 -> {
                                level = (level + delta).coerceIn(0f, 1f)
                                if (activity != null) setBrightness(activity, level)
                                gestureKind = "bright"
                                gestureLevel = level
                                gestureTick++
                            }
                            1 -> {
                                level = (level + delta).coerceIn(0f, 1f)
                                setVolumeLevel(context, level)
                                gestureKind = "vol"
                                gestureLevel = level
                                gestureTick++
                            }
                        }
                    },
                )
            }
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                if (!locked) vm.toggleBanner()
            },
    ) {
        // Drawn first, so any branding background sits behind the video surface.
        val playerBg = branding?.playerBg ?: ""
        if (playerBg.isNotBlank()) {
            AsyncImage(
                model = playerBg,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }

        // The embedded player is not composed until the preference is read. Changing retuneKey is
        // what the watchdog and retry loop use to force a reconnect.
        if (playerType != "pending") {
            VlcLivePlayer(
                url = vlcUrl,
                modifier = Modifier.fillMaxSize(),
                onLoadingChange = { loading = it },
                onError = { playbackError = it },
                onPlayerReady = { vlcPlayerRef = it },
                retuneKey = retuneTick,
            )
        }

        // The overlays check PipState.inPip so that only the video shows in picture-in-picture.
        if (loading && !playbackError && !PipState.inPip) {
            Text(
                "Cargando...",
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // Shown for as long as the player reports an error, while the retry loop keeps retuning in
        // the background.
        if (playbackError) {
            val offlineImage = branding?.offlineImage ?: ""
            if (offlineImage.isNotBlank()) {
                AsyncImage(
                    model = offlineImage,
                    contentDescription = "Canal no disponible",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(
                    "Canal no disponible",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFFFF6B6B),
                    fontSize = 18.sp,
                )
            }
        }

        // The banner needs a loaded channel and is hidden in picture-in-picture and while locked.
        if (vm.bannerVisible && current != null && !PipState.inPip && !locked) {
            val epg = vm.epgInfo
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE6000000))))
                    .padding(horizontal = 28.dp, vertical = 20.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(84.dp, 52.dp), contentAlignment = Alignment.Center) {
                        if (current.icon.isNotBlank()) {
                            AsyncImage(
                                model = current.icon,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                            )
                        }
                    }
                    Spacer(Modifier.width(16.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            current.name,
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (epg.title.isNotBlank()) {
                            Text(
                                epg.title,
                                color = Color(0xFFD8DEE8),
                                fontSize = 15.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Shown only when TimeUtils.range returns something non-blank for the EPG
                        // times.
                        val range = TimeUtils.range(epg.start, epg.stop)
                        if (range.isNotBlank()) {
                            Text(range, color = Color(0xFF8A93A5), fontSize = 13.sp)
                        }
                    }
                    // The channel list and lock buttons exist only on mobile. Locking also closes
                    // the channel panel so it cannot stay open under the lock layer.
                    if (isMobile) {
                        IconButton(onClick = { showChannels = true }) {
                            Icon(Icons.AutoMirrored.Filled.List, contentDescription = null, tint = Color.White)
                        }
                        IconButton(onClick = {
                            locked = true
                            showChannels = false
                        }) {
                            Icon(Icons.Default.Lock, contentDescription = null, tint = Color.White)
                        }
                    }
                    IconButton(onClick = { showAudioDialog = true }) {
                        Icon(Icons.Default.Audiotrack, contentDescription = null, tint = Color.White)
                    }
                    Column {
                        IconButton(onClick = { vm.zap(-1) }) {
                            Icon(Icons.Default.KeyboardArrowUp, contentDescription = null, tint = Color.White)
                        }
                        IconButton(onClick = { vm.zap(1) }) {
                            Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, tint = Color.White)
                        }
                    }
                }
                // The guard requires a known start and a positive duration, which also avoids
                // dividing by zero.
                if (epg.start > 0L && epg.stop > epg.start) {
                    Spacer(Modifier.height(10.dp))
                    // Example: start 1000, stop 4600 and now 2800 give 1800 / 3600 = 0.5. Times
                    // before start or after stop are clamped to 0 or 1. The value is computed only
                    // when this part recomposes.
                    val progress = ((TimeUtils.nowSeconds() - epg.start).toFloat() / (epg.stop - epg.start))
                        .coerceIn(0f, 1f)
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth().height(4.dp),
                        color = Color(0xFFF6D400),
                        trackColor = Color(0x33FFFFFF),
                    )
                }
                // nextStart is formatted with TimeUtils.clock only when a next programme title
                // exists.
                if (epg.next.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "A continuación:  " + TimeUtils.clock(epg.nextStart) + "  " + epg.next,
                        color = Color(0xFF8A93A5),
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        // The back arrow exists only on mobile and follows the banner's visibility.
        if (isMobile && vm.bannerVisible && !locked && !PipState.inPip) {
            IconButton(
                onClick = { navController.popBackStack() },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(14.dp)
                    .background(Color(0x66000000), CircleShape),
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
            }
        }

        if (gestureKind.isNotEmpty() && !PipState.inPip) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 30.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xCC10141B))
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Any kind other than "vol" shows the brightness icon.
                Icon(
                    if (gestureKind == "vol") Icons.AutoMirrored.Filled.VolumeUp else Icons.Default.LightMode,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFFF6D400),
                )
                Spacer(Modifier.width(10.dp))
                LinearProgressIndicator(
                    progress = { gestureLevel },
                    modifier = Modifier.width(120.dp).height(4.dp),
                    color = Color(0xFFF6D400),
                    trackColor = Color(0x33FFFFFF),
                )
            }
        }

        // Placed after the player, banner and indicator in the Box, so it sits above them and
        // takes every touch while locked.
        if (locked) {
            // Swallows every touch while locked; a tap only shows the unlock hint.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        showUnlockHint = true
                    },
            ) {
                if (showUnlockHint) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 28.dp)
                            .clip(RoundedCornerShape(22.dp))
                            .background(Color(0xE610141B))
                            .clickable {
                                locked = false
                                showUnlockHint = false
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

        // A transparent full-screen layer sits under the panel, so a tap outside the 300 dp panel
        // closes it.
        if (showChannels && !locked && !PipState.inPip) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        showChannels = false
                    },
            )
            Column(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .width(300.dp)
                    .background(Color(0xF20B0E13))
                    .padding(top = 14.dp),
            ) {
                Text(
                    "Canales",
                    modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                val listState = rememberLazyListState()
                // This block leaves composition when the panel closes, so the scroll to the
                // playing channel runs each time the panel opens. Index 0 needs no scroll, and -1
                // means the channel was not found.
                LaunchedEffect(Unit) {
                    val index = vm.channels.indexOfFirst { it.id == current?.id }
                    if (index > 0) listState.scrollToItem(index)
                }
                LazyColumn(state = listState) {
                    // Rows are keyed by channel id, and LazyColumn requires those keys to be
                    // unique.
                    items(vm.channels.size, key = { vm.channels[it].id }) { index ->
                        val channel = vm.channels[index]
                        val playing = channel.id == current?.id
                        Text(
                            channel.name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(if (playing) Color(0x33FFFFFF) else Color.Transparent)
                                .clickable {
                                    // Switches the channel through the view model and closes the
                                    // panel in the same tap.
                                    vm.playChannel(channel)
                                    showChannels = false
                                }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            color = if (playing) Color(0xFFF6D400) else Color.White,
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }

    if (showAudioDialog) {
        // Computed when the dialog enters composition, so the list is a snapshot of the tracks
        // taken when the dialog opened.
        val options = remember(showAudioDialog) { vlcAudioOptions(vlcPlayerRef) }
        AlertDialog(
            onDismissRequest = { showAudioDialog = false },
            confirmButton = {
                TextButton(onClick = { showAudioDialog = false }) { Text("Cerrar") }
            },
            title = { Text("Audio") },
            text = {
                if (options.isEmpty()) {
                    Text("Este canal no tiene pistas de audio adicionales.")
                } else {
                    Column {
                        for (option in options) {
                            // Each row keeps its own focus flag so a D-pad highlight shows which
                            // option is focused.
                            var focused by remember { mutableStateOf(false) }
                            Text(
                                if (option.selected) option.label + "   \u2713" else option.label,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 2.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (focused) Color(0xFFE9EDF2) else Color.Transparent)
                                    .onFocusChanged { focused = it.isFocused }
                                    .clickable {
                                        // Any error from setAudioTrack is swallowed, and the
                                        // dialog closes either way.
                                        runCatching { vlcPlayerRef?.setAudioTrack(option.id) }
                                        showAudioDialog = false
                                    }
                                    .padding(horizontal = 12.dp, vertical = 9.dp),
                                color = if (focused) {
                                    Color.Black
                                } else if (option.selected) {
                                    Color.White
                                } else {
                                    Color(0xFFB6BFCE)
                                },
                                fontSize = 15.sp,
                                fontWeight = if (option.selected) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
            },
            containerColor = Color(0xFF10141B),
            titleContentColor = Color.White,
            textContentColor = Color(0xFFB6BFCE),
        )
    }
}

// Selectable audio tracks; empty when there is nothing to choose between.
private fun vlcAudioOptions(player: MediaPlayer?): List<AudioOption> {
    // With no player yet, an empty list makes the dialog show its no-tracks message.
    if (player == null) return emptyList()
    // If reading the track list throws or returns null, the dialog shows its no-tracks message
    // instead of failing.
    val tracks = runCatching { player.audioTracks }.getOrNull() ?: return emptyList()
    // id -1 is libVLC's "disable" entry.
    val real = tracks.filter { it.id != -1 }
    // Fewer than two real tracks give nothing to choose between, so the list is empty.
    if (real.size < 2) return emptyList()
    // If the selected track cannot be read, -1 never matches a real id, so no row is marked.
    val selectedId = runCatching { player.audioTrack }.getOrDefault(-1)
    // Tracks are numbered from 1 in list order, and that number feeds the fallback labels.
    return real.mapIndexed { index, track ->
        AudioOption(track.id, vlcAudioLabel(track.name, index + 1, real.size), track.id == selectedId)
    }
}

// Readable language label; with exactly two unnamed tracks the first is taken as Spanish.
private fun vlcAudioLabel(name: String?, n: Int, total: Int): String {
    // Lowercasing with Locale.ROOT keeps the keyword matching independent of the device language.
    val lower = (name ?: "").lowercase(Locale.ROOT)
    return when {
        lower.contains("spa") || lower.contains("esp") || lower.contains("español") || lower.contains("latin") ->
            "Español"
        // "ing" is a plain substring, so any name containing it, not only language names, is
        // labelled Inglés.
        lower.contains("eng") || lower.contains("ing") || lower.contains("inglés") -> "Inglés"
        total == 2 && n == 1 -> "Español"
        total == 2 -> "Inglés"
        // A real name is kept unless it starts with "Track" in any case; those fall through to the
        // numbered "Pista n".
        !name.isNullOrBlank() && !name.startsWith("Track", ignoreCase = true) -> name
        else -> "Pista $n"
    }
}
