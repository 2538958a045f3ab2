/*
 * Plays live streams with libVLC inside Compose. VlcProvider holds one shared LibVLC, and
 * VlcLivePlayer makes one MediaPlayer per composition. The player's events go to the caller's
 * callbacks, the media is swapped when the URL or retune key changes, and the player is released
 * when it leaves the composition. The video is drawn in a VLCVideoLayout over an optional
 * background image, with a text label on top. Two device checks pick the emulator case and the
 * video surface type.
 */
package com.dalnetec.isptv.player

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.core.deviceType
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/** One [LibVLC] per process, made from the application context. */
object VlcProvider {
    /**
     * Volatile together with the synchronized re-check is double-checked locking, so concurrent
     * first calls still build only one LibVLC.
     */
    @Volatile
    private var instance: LibVLC? = null

    fun get(context: Context): LibVLC = instance ?: synchronized(this) {
        // Later calls ignore their context; the first caller's application context and these
        // options are kept.
        instance ?: LibVLC(context.applicationContext, listOf("--no-drop-late-frames", "--no-skip-frames"))
            .also { instance = it }
    }
}

/** Device quirk switch: true on emulator builds, where the VOD screen asks for software decoding. */
fun preferExoPlayer(): Boolean {
    val fingerprint = Build.FINGERPRINT.orEmpty()
    // Matches common emulator fingerprints and the goldfish and ranchu emulator hardware names.
    return fingerprint.startsWith("generic") || fingerprint.contains("emulator") ||
        Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu"
}

/** Phones draw the video on a TextureView; TVs on a SurfaceView. */
fun vlcUseTextureView(context: Context): Boolean = context.deviceType() == DeviceType.MOBILE

/**
 * Plays [url] with libVLC over the [playerBg] image, with [label] in the bottom-start corner.
 * A blank [url] plays nothing. A change of [url] or [retuneKey] reconnects.
 */
@Composable
fun VlcLivePlayer(
    url: String,
    label: String = "",
    modifier: Modifier = Modifier,
    playerBg: String = "",
    onEnded: (Boolean) -> Unit = {},
    onError: (Boolean) -> Unit = {},
    onLoadingChange: (Boolean) -> Unit = {},
    onPlayerReady: (MediaPlayer) -> Unit = {},
    retuneKey: Int = 0,
) {
    val context = LocalContext.current
    // rememberUpdatedState lets the listener, set once below, call the latest callbacks without
    // being registered again on each recomposition.
    val ended by rememberUpdatedState(onEnded)
    val error by rememberUpdatedState(onError)
    val loading by rememberUpdatedState(onLoadingChange)
    val ready by rememberUpdatedState(onPlayerReady)
    // Made once per composition and never recreated, so the effects keyed on player run once.
    val player = remember { MediaPlayer(VlcProvider.get(context)) }

    DisposableEffect(player) {
        player.setEventListener { event ->
            when (event.type) {
                // Events not listed here are ignored. EndReached only calls onEnded and leaves the
                // loading state as it was.
                MediaPlayer.Event.Opening, MediaPlayer.Event.Buffering -> loading(true)
                MediaPlayer.Event.Playing -> {
                    loading(false)
                    error(false)
                }
                MediaPlayer.Event.EncounteredError -> {
                    loading(false)
                    error(true)
                }
                MediaPlayer.Event.EndReached -> ended(true)
            }
        }
        // The caller receives the player once, after its listener is set.
        ready(player)
        // The listener is removed first, so stopping during disposal sends no callbacks to a
        // screen that is leaving.
        onDispose {
            player.setEventListener(null)
            player.stop()
            player.detachViews()
            player.release()
        }
    }

    // Reconnect: stop, new media, play.
    LaunchedEffect(player, url, retuneKey) {
        // The previous media is stopped first, so a blank URL leaves the player idle instead of
        // still playing the old stream.
        player.stop()
        if (url.isBlank()) return@LaunchedEffect
        val media = Media(VlcProvider.get(context), Uri.parse(url))
        // Sets a 1000 ms network cache for this media only.
        media.addOption(":network-caching=1000")
        player.media = media
        media.release() // the player keeps its own reference
        player.play()
    }

    Box(modifier = modifier) {
        if (playerBg.isNotBlank()) {
            AsyncImage(
                model = playerBg,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // The factory runs once, so the views are attached to this player a single time; the
        // DisposableEffect above detaches them.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                VLCVideoLayout(ctx).also { player.attachViews(it, null, false, vlcUseTextureView(ctx)) }
            },
        )
        if (label.isNotBlank()) {
            Text(
                label,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp)
                    .background(Color(0x99000000), RoundedCornerShape(4.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
