/*
 * Shows a small live player for a stream URL. It waits for the stored player type, maps the URL to
 * its first VLC-only fallback, and passes that URL to VlcLivePlayer.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.dalnetec.isptv.App
import com.dalnetec.isptv.data.xtream.StreamUrls
import com.dalnetec.isptv.player.VlcLivePlayer
import kotlinx.coroutines.flow.first

/**
 * A small live player.
 * Renders nothing until the saved player type has been loaded.
 */
@Composable
fun MiniPlayer(
    url: String,
    playerBg: String,
    modifier: Modifier = Modifier,
    label: String = "",
) {
    val context = LocalContext.current
    // This cast throws if the application object is not App.
    val app = context.applicationContext as App
    // The value starts as "pending" and is replaced by the first value emitted by playerType. Here
    // the loaded type only ends the wait.
    val type = produceState(initialValue = "pending") { value = app.sessionStore.playerType.first() }
    if (type.value == "pending") return

    // A blank URL becomes an empty string without any lookup. An empty fallback list also yields
    // an empty string through orEmpty.
    val mediaUrl = if (url.isBlank()) {
        ""
    } else {
        StreamUrls.liveFallbacks(url, vlcOnly = true).firstOrNull().orEmpty()
    }

    VlcLivePlayer(
        url = mediaUrl,
        label = label,
        modifier = modifier,
        playerBg = playerBg,
    )
}
